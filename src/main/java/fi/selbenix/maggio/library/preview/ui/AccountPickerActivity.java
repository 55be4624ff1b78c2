/*
 * Lists the accounts stored under "preview.authResponse" in the user profile as a single-choice
 * list, with the row for the current AppConfig server checked. onCreate builds the adapter through
 * AccountAdapter.from, which gives an empty list when data is missing or unparsable.
 * findItemPosition then locates the active server. Tapping a row shows the progress bar while
 * AuthorUtils switches account. On success it opens LibraryActivity and closes this screen; on
 * failure it shows a toast.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.foreignpolicy.android.R;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {
    public ListView mListView;
    public View mProgressBar;
    private AuthorUtils mAuthorUtils;

    /**
     * Linear scan returning the index of the first account whose server equals serverName. For
     * example, sorted accounts [A on server x, B on server y] give 1 for "y". It returns -1 with
     * no list view, no name, or no match.
     */
    private int findItemPosition(String serverName) {
        if (mListView == null) {
            return -1;
        }

        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }

        // The cast holds because onCreate always installs an AccountAdapter.
        AccountAdapter adapter = (AccountAdapter) mListView.getAdapter();

        int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            Account item = (Account) adapter.getItem(i);
            if (item != null && item.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }

        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfile userProfile = UserProfile.newInstance(this);
        mAuthorUtils = new AuthorUtils(userProfile);

        setContentView(R.layout.m_pick_organization_activity);

        // This is the raw JSON that AuthorLoginActivity saved after a successful login.
        String authResponseString = userProfile.getString("preview.authResponse");

        mListView = findViewById(R.id.m_organizations_list_view);
        if (mListView != null) {
            mListView.setAdapter(AccountAdapter.from(this, authResponseString));
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The listener reads the adapter back from the list view, then hands it on with the
            // tapped position.
            mListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick((AccountAdapter) mListView.getAdapter(), position));
            AppConfig appConfig = userProfile.getAppConfig();
            int activeServerViewId = appConfig != null
                    ? findItemPosition(appConfig.serverName)
                    : -1;
            // A row is checked only when the active server was found among the accounts.
            if (activeServerViewId != -1) {
                mListView.setItemChecked(activeServerViewId, true);
            }
            mListView.setSelection(activeServerViewId);
        }
        mProgressBar = findViewById(R.id.m_organizations_progress_bar);
        // The progress bar stays hidden until a row is tapped.
        mProgressBar.setVisibility(View.GONE);
    }

    public void onListItemClick(AccountAdapter authorServer, int position) {
        Account account = (Account) authorServer.getItem(position);
        // If the account, the progress bar or the AuthorUtils is missing, the tap is ignored.
        if (account != null && mProgressBar != null && mAuthorUtils != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            // On success the library is opened and this picker finishes. On failure the picker
            // stays open so another account can be chosen. The progress bar is hidden in both
            // cases.
            mAuthorUtils.switchSelectedAccount(this, account, success -> {
                if (success) {
                    Intent libraryActivity = new Intent(AccountPickerActivity.this, LibraryActivity.class);
                    startActivity(libraryActivity);
                    finish();
                } else {
                    Toast.makeText(AccountPickerActivity.this, "Error loading account config.", Toast.LENGTH_SHORT).show();
                }
                mProgressBar.setVisibility(View.GONE);
            });
        }
    }

    public static class AccountAdapter extends ArrayAdapter<Account> {
        public AccountAdapter(Context context, List<Account> accounts) {
            // Uses the platform single-choice row layout. ArrayAdapter shows each Account through
            // toString, which is its name.
            super(context, android.R.layout.simple_list_item_single_choice, accounts);
        }

        /**
         * Never returns null. Empty or unparsable data yields an empty adapter, so onCreate can
         * install the result without checks.
         */
        public static AccountAdapter from(Context context, String responseString) {
            if (TextUtils.isEmpty(responseString)) {
                Log.warn("no accounts data available");
                return new AccountAdapter(context, Collections.emptyList());
            } else {
                try {
                    List<Account> accounts = Account.accountsFrom(responseString, context);
                    return new AccountAdapter(context, accounts);
                } catch (JSONException e) {
                    Log.error("parsing accounts from author response failed", e);
                    return new AccountAdapter(context, Collections.emptyList());
                }
            }
        }
    }
}
