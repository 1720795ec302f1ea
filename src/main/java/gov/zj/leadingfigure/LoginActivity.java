/*
 * Signs a user in through the HTTP API and, on success, stores the credentials in default shared
 * preferences and opens MainActivity with the user name and the incoming type extra. onCreate
 * wires the button to login and, when a previous login succeeded, retries at once with the saved
 * name and password. login calls release on the cookie cache before each attempt, runs the request
 * on the io scheduler and handles the result on the main thread.
 */
package gov.zj.leadingfigure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gov.zj.leadingfigure.data.LoginData;
import gov.zj.leadingfigure.network.CookieCache;
import gov.zj.leadingfigure.util.Utils;
import gov.zj.leadingfigure.util.schedulers.BaseSchedulerProvider;

import io.reactivex.functions.Consumer;

/**
 * 功能：登录。已登录过（"login" 为 true）时用保存的用户名和密码自动登录
 */
public class LoginActivity extends FullScreenActivity {

    private EditText mName;
    private EditText mPassword;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The placeholder takes the status bar height so content starts below the transparent bar
        // set up by FullScreenActivity.
        findViewById(R.id.fake_status_bar).getLayoutParams().height = Utils.getStatusBarHeight(this);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        mName = findViewById(R.id.user_name);
        mPassword = findViewById(R.id.password);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(mName.getText().toString(), mPassword.getText().toString());
            }
        });

        // Auto-login runs on every creation while the flag is set; a failed attempt only shows a
        // toast and leaves the stored flag and credentials in place.
        if (pref.getBoolean("login", false)) {
            login(pref.getString("name", ""), pref.getString("password", ""));
        }
    }

    private void login(final String name, final String password) {
        CookieCache.getInstance().release();
        BaseSchedulerProvider schedulers = Injection.provideSchedulerProvider();
        Injection.provideRepository().login(name, password)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
                .subscribe(new Consumer<LoginData>() {
                    @Override
                    public void accept(LoginData data) {
                        // A missing info block or any code other than 200 counts as a failure, the
                        // same as a network error.
                        if (data.info == null || data.info.code != 200) {
                            onLoginFailed();
                            return;
                        }
                        // Credentials are saved only after a successful response, so the next
                        // launch signs in automatically.
                        pref.edit().putBoolean("login", true)
                                .putString("name", name)
                                .putString("password", password)
                                .apply();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("user", name);
                        // The type extra is passed through unchanged and is null when the
                        // launching intent had none.
                        intent.putExtra(MainActivity.KEY_TYPE, getIntent().getStringExtra(MainActivity.KEY_TYPE));
                        startActivity(intent);
                        // Finishing keeps the login screen from staying under the main screen.
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        onLoginFailed();
                    }
                });
    }

    private void onLoginFailed() {
        Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
    }
}
