/*
 * Sends list requests and turns each HTTP result into a Single of the parsed list or of Unit. The
 * make*Request methods build requests through ListApi. getAll, add and delete each run one request
 * through requestFactory.makeMemorySingle, send transport errors through an error mapper with
 * onErrorResumeNext, then pass the response to a handler with flatMap. The private bodies below
 * hold the rules: transport errors become Failure.NetworkError, unaccepted statuses
 * Failure.BadStatus and an unparsable getAll body Failure.BadData, each tagged with the Operation
 * involved.
 */
package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.booklibraryui.BookLibraryController$$ExternalSyntheticLambda6;
import fi.selbenix.booklibraryui.audiobooks.TrackStates$$ExternalSyntheticLambda0;
import fi.selbenix.booklibraryui.library.BookLibraryLoader$$ExternalSyntheticLambda8;
import fi.selbenix.booklibraryui.library.LocalItemStore$$ExternalSyntheticLambda0;
import fi.selbenix.common.rx.UrlDownloadRequest;
import fi.selbenix.common.rx.UrlDownloadResponse;
import fi.selbenix.common.rx.UrlSingleFactory;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleSource;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class ListApiNetworking {
    public static final int $stable = 8;
    /**
     * Turns a 200 getAll body into ListApiData; any exception it throws is reported as BadData.
     */
    private final ListApiParser bookshelfListParser;
    private final UrlSingleFactory requestFactory;
    private final ListApi api;

    /**
     * Public static entry points, each passing its arguments unchanged to one private body below.
     */
    public static SingleSource $r8$lambda$J_GfJ5ytNlwXXveS6_RmxUZo_PA(BookLibraryController$$ExternalSyntheticLambda6 lambda,
            Object o) {
        return delete$lambda$3(lambda, o);
    }

    public static SingleSource $r8$lambda$J42P_ZByt8tGyYiUlFXBngzis_8(Operation.Delete delete,
            UrlDownloadResponse.Memory memory) {
        return delete$lambda$2(delete, memory);
    }

    public static SingleSource $r8$lambda$LNTx93lYzZAtnEeHqToK8GdRIao(Throwable e) {
        return getAll$lambda$0(e);
    }

    public static SingleSource $r8$lambda$g_a4aHexf6THUZ3bcLwd2uJFN3M(Operation.Delete delete, Throwable e) {
        return delete$lambda$0(delete, e);
    }

    public static SingleSource $r8$lambda$kMGnScHybGsTXQJsQN8gr1YLDWY(Operation.Add add,
            UrlDownloadResponse.Memory memory) {
        return add$lambda$2(add, memory);
    }

    public static SingleSource $r8$lambda$kns5PB3Wa4O6OlRPOfOXa4nyBz0(ListApiNetworking$$ExternalSyntheticLambda0 lambda,
            Object o) {
        return add$lambda$1(lambda, o);
    }

    public static SingleSource $r8$lambda$lGEoyRZ6zuXX6C6CdeZSvmfDTlQ(BookLibraryLoader$$ExternalSyntheticLambda8 lambda,
            Object o) {
        return getAll$lambda$1(lambda, o);
    }

    public static SingleSource $r8$lambda$m9RwDu2xs0_06M_7jT1_09lrmwg(Operation.Add add, Throwable e) {
        return add$lambda$0(add, e);
    }

    public static SingleSource $r8$lambda$mgHSPON2oYbUEYY7X5yhpJKV0wg(ListApiNetworking networking,
            UrlDownloadResponse.Memory memory) {
        return getAll$lambda$2(networking, memory);
    }

    /**
     * The error mapper's SingleSource replaces any error from the request Single, and the response
     * handler's SingleSource becomes the result; getAll$lambda$1 and getAll$lambda$3 only invoke
     * them and cast.
     */
    public final Single<ListApiDataContainer> getAll(UrlDownloadRequest urlDownloadRequest) {

        Single<UrlDownloadResponse.Memory> single = requestFactory.makeMemorySingle(urlDownloadRequest);

        BookLibraryLoader$$ExternalSyntheticLambda8 errorMapper = new BookLibraryLoader$$ExternalSyntheticLambda8(1);
        // onErrorResumeNext sits before flatMap, so it sees only errors from the request itself;
        // errors raised later by the response handler do not pass through this mapper.
        Single<UrlDownloadResponse.Memory> single2 = single.onErrorResumeNext(o -> getAll$lambda$1(errorMapper, o));

        LocalItemStore$$ExternalSyntheticLambda0 responseHandler = new LocalItemStore$$ExternalSyntheticLambda0(this, 1);

        Single source2 = single2.flatMap(o -> getAll$lambda$3(responseHandler, o));

        return source2;
    }

    /**
     * Same chain as getAll, with the operation handed to both the error mapper and the response
     * handler, so a failure can name the delete it came from.
     */
    public final Single<Unit> delete(Operation.Delete operation, UrlDownloadRequest urlDownloadRequest) {

        Single<UrlDownloadResponse.Memory> single = this.requestFactory.makeMemorySingle(urlDownloadRequest);

        TrackStates$$ExternalSyntheticLambda0 errorMapper = new TrackStates$$ExternalSyntheticLambda0(operation, 1);
        Single<UrlDownloadResponse.Memory> single2 = single.onErrorResumeNext(o -> delete$lambda$1(errorMapper, o));

        BookLibraryController$$ExternalSyntheticLambda6 responseHandler = new BookLibraryController$$ExternalSyntheticLambda6(operation, 1);
        Single source2 = single2.flatMap(o -> delete$lambda$3(responseHandler, o));

        return source2;
    }

    /**
     * Same chain again for an add; the result carries only Unit, so no response body is kept.
     */
    public final Single<Unit> add(Operation.Add operation, UrlDownloadRequest urlDownloadRequest) {

        Single<UrlDownloadResponse.Memory> single = this.requestFactory.makeMemorySingle(urlDownloadRequest);

        ListApiNetworking$$ExternalSyntheticLambda0 errorMapper = new ListApiNetworking$$ExternalSyntheticLambda0(operation);
        Single<UrlDownloadResponse.Memory> single2 = single.onErrorResumeNext(o -> add$lambda$1(errorMapper, o));

        ListApiNetworking$$ExternalSyntheticLambda2 responseHandler = new ListApiNetworking$$ExternalSyntheticLambda2(operation);
        Single source2 = single2.flatMap(o -> add$lambda$3(responseHandler, o));

        return source2;
    }


    /**
     * requireNonNull turns a null throwable into a NullPointerException instead of a NetworkError
     * with no cause.
     */
    private static final SingleSource add$lambda$0(Operation.Add operation, Throwable throwable) {
        Failure it = new Failure.NetworkError(operation, Objects.requireNonNull(throwable));
        Single just = Single.error(it);
        return just;
    }

    private static final SingleSource add$lambda$1(Function1 function1, Object o) {
        return (SingleSource)function1.invoke(o);
    }

    /**
     * Any 2xx code counts as success: 204 gives Unit, while 404 gives BadStatus carrying the
     * operation and 404.
     */
    private static final SingleSource add$lambda$2(Operation.Add operation, UrlDownloadResponse.Memory response) {
        int statusCode = response.getStatusCode();
        Single just;

        if (200 <= statusCode && statusCode < 300) {
            just = Single.just(Unit.INSTANCE);
        } else {
            Failure.BadStatus it = new Failure.BadStatus(operation, response.getStatusCode());
            just = Single.error(it);
        }
        return just;
    }

    private static final SingleSource add$lambda$3(Function1 function1, Object o) {
        return (SingleSource)function1.invoke(o);
    }

    /**
     * Same as add$lambda$0, but tagged with the delete operation.
     */
    private static final SingleSource delete$lambda$0(Operation.Delete operation, Throwable throwable) {
        Failure it = new Failure.NetworkError(operation, Objects.requireNonNull(throwable));
        Single just = Single.error(it);

        return just;
    }

    private static final SingleSource delete$lambda$1(Function1 function1, Object o) {
        return (SingleSource)function1.invoke(o);
    }



    /**
     * Accepts the same 200 to 299 range as add$lambda$2.
     */
    private static final SingleSource delete$lambda$2(Operation.Delete operation, UrlDownloadResponse.Memory response) {
        int statusCode = response.getStatusCode();
        Single just;

        if (200 <= statusCode && statusCode < 300) {
            just = Single.just(Unit.INSTANCE);
        } else {
            Failure.BadStatus it = new Failure.BadStatus(operation, response.getStatusCode());
            just = Single.error(it);
        }

        return just;

    }

    private static final SingleSource delete$lambda$3(Function1 function1, Object o) {
        return (SingleSource)function1.invoke(o);
    }

    /**
     * Copies the operation's list, item and body into ListApi; AuthenticationNotFoundException
     * arises there when no usable token exists.
     */
    public final UrlDownloadRequest makeAddRequest(Operation.Add operation) throws AuthenticationNotFoundException,
            MalformedURLException {
        String list = operation.getList();
        String item = operation.getItem();
        Map body = operation.getBody();

        return api.addRequest(list, item, body);
    }

    /**
     * A delete carries no body, only the list and item path segments.
     */
    public final UrlDownloadRequest makeDeleteRequest(Operation.Delete operation) throws AuthenticationNotFoundException,
            MalformedURLException {
        String list = operation.getList();
        String item = operation.getItem();

        return api.deleteRequest(list, item);
    }

    /**
     * Takes no operation because the GET always targets the base URL.
     */
    public final UrlDownloadRequest makeGetAllRequest() throws AuthenticationNotFoundException, MalformedURLException {
        return api.getAllRequest();
    }

    /**
     * GetAll has no per-call operation object, so the shared Operation.GetAll.INSTANCE tags the
     * failure.
     */
    private static final SingleSource getAll$lambda$0(Throwable throwable) {
        Failure it = new Failure.NetworkError(Operation.GetAll.INSTANCE, Objects.requireNonNull(throwable));
        Single err = Single.error(it);
        SingleSource err1 = (SingleSource)err;
        return err1;
    }

    private static final SingleSource getAll$lambda$1(Function1 function1, Object o) {
        return (SingleSource)function1.invoke(o);
    }

    /**
     * Unlike add and delete, only exactly 200 is accepted here, so a 204 becomes BadStatus. The
     * body is decoded as UTF-8 and parsed, and the container keeps both the parsed data and the
     * raw json string. Any Exception from decoding or parsing becomes BadData wrapping that
     * exception.
     */
    private static final SingleSource getAll$lambda$2(ListApiNetworking networking, UrlDownloadResponse.Memory response) {
        Single just = null;
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            try {
                String json = new String(response.getBytes(), Charsets.UTF_8);
                ListApiData result = networking.bookshelfListParser.parse(json);
                ListApiDataContainer it = new ListApiDataContainer(result, json);
                just = Single.just(it);
            } catch (Exception e) {
                Throwable error = e;
                Single errorSingle = Single.error(new Failure.BadData(Operation.GetAll.INSTANCE, error));
                just = errorSingle;
                return just;
            }
        } else {
            Failure.BadStatus badStatus = new Failure.BadStatus(Operation.GetAll.INSTANCE, response.getStatusCode());
            Single statusError = Single.error(badStatus);
            just = statusError;
        }

        return just;
    }

    private static final SingleSource getAll$lambda$3(Function1 function1, Object o) {
        SingleSource singleSource = (SingleSource)function1.invoke(o);
        return singleSource;
    }

    /**
     * api builds the requests, requestFactory sends them, and the parser reads getAll bodies.
     */
    public ListApiNetworking(ListApi api, UrlSingleFactory requestFactory, ListApiParser bookshelfListParser) {
        this.api = api;
        this.requestFactory = requestFactory;
        this.bookshelfListParser = bookshelfListParser;
    }
}
