/*
 * Runs media sessions inside one process: for each new session, the manager shadow builds two
 * dynamic proxies over one shared Session record, one answering the session's ISession calls and
 * one answering its controllers' ISessionController calls. What the session sets is stored in the
 * record, and each change is posted to the main looper for the controllers registered at that
 * moment. Controller commands are matched by name to ISessionCallback methods, with the caller's
 * pid and uid added. A controller finds its record through its token's binder, which is looked up
 * against the controller proxy used as the key.
 */
package fi.selbenix.host;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Stands in for Android's media session service (in the system server, which Robolectric does not run): a session's
 * controllers reach it in the same process. A controller's transport controls (play, pause, custom actions, ...)
 * go to the session's callback; what the session sets (playback state, metadata, extras, session events) is what
 * its controllers read, and their callbacks hear of it on the main thread. Registered in robolectric.properties.
 */
public final class MediaSessions {
    private MediaSessions() {}

    /** The sessions by their controller binder. */
    private static final Map<Object, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        final ISessionCallback callback;
        final String tag;
        /**
         * Both proxies answer asBinder with this one Binder, through common.
         */
        final Binder binder = new Binder();
        /**
         * Guarded by synchronizing on the list itself, both in tell and in the Controller
         * constructor.
         */
        final List<Controller> controllers = new ArrayList<>();
        /**
         * Volatile, so a controller reading from another thread sees the value last set.
         */
        volatile PlaybackState state;
        volatile MediaMetadata metadata;
        volatile Bundle extras;
        /**
         * Null until Manager.createSession sets it, right after construction.
         */
        ISessionController controller;

        Session(ISessionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        /** The session's side: what it sets is kept and told to its controllers. */
        Object session(Method method, Object[] args) {
            switch (method.getName()) {
                case "getController": return controller;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    // The lambda reads the field when the post runs, not now: setPlaybackState(A)
                    // then setPlaybackState(B) before the looper runs delivers B twice.
                    tell(c -> c.callbacks().forEach(cb -> cb.onPlaybackStateChanged(state)));
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    tell(c -> c.callbacks().forEach(cb -> cb.onMetadataChanged(metadata)));
                    return null;
                case "setExtras":
                    extras = (Bundle) args[0];
                    tell(c -> c.callbacks().forEach(cb -> cb.onExtrasChanged(extras)));
                    return null;
                case "sendEvent":
                    tell(c -> c.callbacks().forEach(cb -> cb.onSessionEvent((String) args[0], (Bundle) args[1])));
                    return null;
                case "destroySession":
                    // Later lookups by controllers then find no record and fall back to the
                    // shadow's defaults; controllers already listed still hear onSessionDestroyed.
                    SESSIONS.remove(controller);
                    tell(c -> c.callbacks().forEach(MediaController.Callback::onSessionDestroyed));
                    return null;
                default: return common(method);
            }
        }

        /** The controllers' side: reads answer what the session set; commands go to the session's callback. */
        Object controller(Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "getPlaybackState": return state;
                case "getMetadata": return metadata;
                case "getExtras": return extras;
                case "getTag": return tag;
                // Listeners come from the shadow's own callback list through callbacks(), so these
                // binder calls need no record.
                case "registerCallback":
                case "unregisterCallback": return null;
                case "sendMediaButton":
                    // args[0] is the caller's package and args[1] the key event, wrapped in a
                    // media-button intent; true reports the button as sent.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(), intent);
                    return true;
                default:
                    break;
            }
            // Most names map by rule, e.g. "play" to "onPlay"; the three listed differ, e.g.
            // "skipToQueueItem" to "onSkipToTrack".
            String target = switch (name) {
                case "sendCustomAction" -> "onCustomAction";
                case "sendCommand" -> "onCommand";
                case "skipToQueueItem" -> "onSkipToTrack";
                default -> "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            };
            int count = args == null ? 0 : args.length;
            for (Method command : ISessionCallback.class.getMethods()) {
                // The target must take the controller's arguments plus pid and uid; a call with no
                // arguments has no caller package to put first, so it is skipped.
                if (!command.getName().equals(target) || command.getParameterCount() != count + 2 || count == 0) continue;
                Object[] forwarded = new Object[count + 2];
                forwarded[0] = args[0];
                forwarded[1] = Process.myPid();
                forwarded[2] = Process.myUid();
                // A call (pkg, a, b), count 3, becomes (pkg, pid, uid, a, b) for a five-parameter
                // callback method.
                System.arraycopy(args, 1, forwarded, 3, count - 1);
                command.invoke(callback, forwarded);
                return null;
            }
            // No matching callback method: the call gets a default answer.
            return common(method);
        }

        /**
         * Primitive returns get zero or false, since a null from a proxy for a primitive return
         * type throws NullPointerException on unboxing.
         */
        Object common(Method method) {
            if (method.getName().equals("asBinder")) return binder;
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            return null;
        }

        void tell(java.util.function.Consumer<Controller> message) {
            List<Controller> shown;
            synchronized (controllers) {
                // A snapshot taken under the lock, so the posted loop never iterates a list being
                // added to; controllers made after this call are not told.
                shown = new ArrayList<>(controllers);
            }
            new Handler(Looper.getMainLooper()).post(() -> shown.forEach(message));
        }
    }

    /** Creates each session with its link to the controllers (the system would). */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            Session session = new Session(callback, tag);
            ClassLoader loader = MediaSessions.class.getClassLoader();
            // Built before the ISession proxy and stored, so getController and the map key are the
            // same object.
            session.controller = (ISessionController) Proxy.newProxyInstance(loader,
                    new Class<?>[] {ISessionController.class}, (proxy, method, args) -> session.controller(method, args));
            SESSIONS.put(session.controller, session);
            return (ISession) Proxy.newProxyInstance(loader, new Class<?>[] {ISession.class},
                    (proxy, method, args) -> session.session(method, args));
        }
    }

    /** A controller reads its session's state and hears of its changes. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController controller;

        private Session session() {
            MediaSession.Token token = controller.getSessionToken();
            // Null without a token or when no live session of this manager holds that binder.
            return token == null ? null : SESSIONS.get(token.getBinder());
        }

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            // Runs first, so the real controller holds its token when session() reads it.
            super.__constructor__(context, token);
            Session session = session();
            // A controller of a session not made here is never told of changes.
            if (session != null) {
                synchronized (session.controllers) {
                    session.controllers.add(this);
                }
            }
        }

        List<MediaController.Callback> callbacks() {
            // A copy, so delivery from tell iterates a snapshot even if callbacks register or
            // unregister meanwhile.
            return new ArrayList<>(getCallbacks());
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            Session session = session();
            // With no record, the shadow's own stored state answers.
            return session != null ? session.state : super.getPlaybackState();
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            Session session = session();
            return session != null ? session.metadata : super.getMetadata();
        }

        @Implementation
        @Override
        protected Bundle getExtras() {
            Session session = session();
            return session != null ? session.extras : super.getExtras();
        }
    }
}
