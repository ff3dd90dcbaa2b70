/*
 * Runs the login screen that adds an account to the Android account system. The user fills in
 * username and password and accepts the policies, and submit then starts an asynchronous login
 * whose result arrives through onUpasaporteError or onUpasaporteAccessToken. Submit is disabled
 * with a visible progress bar while a request is pending and is re-enabled on every error path.
 * The username read at submit time is kept in a field so the success callback can store it and
 * build the authenticator result. isActive is true between onStart and onStop and tells the
 * success callback whether it may finish, and dialogs registered through putDialog are dismissed
 * on stop.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.WelcomeActivity;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad para login usando UPasaporte.
 */
public class UPasaporteAuthenticatorActivity extends AccountAuthenticatorActivity implements
    UpasaporteAccessTokenCallback, ActivityRunningInterface {
  //url a la que apuntará el botón de ayuda

  private static final String RECUPERAR_URL = "https://portal.example/m/paginas/reset";

  private EditText usernameTv;
  private EditText passwordTv;
  private CheckBox policiesChx;
  private TextView policiesAnchors;
  private ProgressBar progressBar;
  private Button submitButton;
  private Button helpButton;
  private String username;
  private static final String ARG_IS_ADDING_NEW_ACCOUNT = "ARG_IS_ADDING_NEW_ACCOUNT";
  private List<AppCompatDialog> dialogs;
  private boolean isActive;

  /**
   * The extra is true only when the API reports zero accounts; onUpasaporteAccessToken reads it to
   * decide whether to open the welcome screen. NEW_TASK lets callers without an activity context
   * start this screen, and CLEAR_TOP removes activities above an existing instance.
   */
  public static Intent getNewActivityIntent(Context context) {
    Intent authIntent = new Intent(context, UPasaporteAuthenticatorActivity.class);
    authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    UcursosApi api = UcursosApi.getInstance(context);
    authIntent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, api.getAccountsCount() == 0);
    return authIntent;
  }

  public void enableSubmit() {
    // Returns without effect if called before onCreate has bound the views.
    if (progressBar == null || submitButton == null) {
      return;
    }
    progressBar.setVisibility(View.INVISIBLE);
    submitButton.setTextColor(ContextCompat.getColor(this, R.color.login_button_text));
    submitButton.setEnabled(true);
  }

  public void disableSubmit() {
    if (progressBar == null || submitButton == null) {
      return;
    }
    progressBar.setVisibility(View.VISIBLE);
    submitButton.setTextColor(ContextCompat.getColor(this, R.color.login_button_bg));
    submitButton.setEnabled(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_authenticate);
    usernameTv = findViewById(R.id.auth_username);
    passwordTv = findViewById(R.id.auth_password);
    policiesChx = findViewById(R.id.politicas_checkbox);
    policiesAnchors = findViewById(R.id.politicas_anchor);
    policiesAnchors.setMovementMethod(LinkMovementMethod.getInstance());
    progressBar = findViewById(R.id.auth_progress);
    submitButton = findViewById(R.id.auth_submit);
    submitButton.setOnClickListener(v -> {
      // Checks run in order: an empty username or password first, then the policies checkbox. Only
      // when both pass is the button disabled and the login started. The username is stored before
      // validation, so the success callback sees the value that was sent.
      this.username = usernameTv.getText().toString();
      String pass = passwordTv.getText().toString();

      if ((username.length() == 0) || (pass.length() == 0)) {
        MessageUtilities.showDialog(this, R.string.user_password_missing);
      } else if (!policiesChx.isChecked()) {
        MessageUtilities.showDialog(this, R.string.politicas_missing);
      } else {
        disableSubmit();
        UcursosApi.getInstance(this).asyncLogin(username, pass, this);
      }
    });

    passwordTv.setOnEditorActionListener((v, actionId, event) -> {
      // The Done key on the password field reuses the submit listener, so validation is identical.
      // callOnClick returns true because a listener is attached, which marks the action as
      // handled.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        return submitButton.callOnClick();
      }
      return false;
    });

    helpButton = findViewById(R.id.auth_button_help);
    helpButton.setOnClickListener(v -> {
      // The selector is a bare https browsable intent, so Android picks the target among apps that
      // open generic web links rather than an app that claims the recovery address itself.
      Intent selectorIntent =
          new Intent().setAction(Intent.ACTION_VIEW)
              .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("https", "", null));
      Intent browserIntent =
          new Intent().setAction(Intent.ACTION_VIEW)
              .addCategory(Intent.CATEGORY_BROWSABLE)
              .setData(Uri.parse(RECUPERAR_URL));
      browserIntent.setSelector(selectorIntent);
      startActivity(browserIntent);
    });
    // Created last in onCreate; putDialog and dismissDialogs ignore calls while it is still null.
    dialogs = new ArrayList<>();

    // Resizes the window when the keyboard opens, instead of letting the keyboard cover the form.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onUpasaporteError(UcursosError error) {
    // The error description is read as JSON, with "m" for the message, "t" for a title and "u" for
    // a URL. With both "t" and "u" present, a dialog carrying the link is shown; otherwise only
    // "m" is shown. A description that is not JSON, or that lacks "m", falls to the catch block.
    // UI work is posted with runOnUiThread, and every path re-enables submit.
    try {
      JSONObject json = new JSONObject(error.getDescription());
      if (!json.has("t") || !json.has("u")) {
        String msg = json.getString("m");
        runOnUiThread(() -> {
          MessageUtilities.showDialog(this, msg);
          enableSubmit();
        });
        return;
      }
      String title = json.getString("t");
      String msg = json.getString("m");
      String url = json.getString("u");
      runOnUiThread(() -> {
        MessageUtilities.showDialogForUrl(this, title, msg, url);
        enableSubmit();
      });
    } catch (JSONException e) {
      // Uses the raw description when it is non-empty, else the generic error text. Only this path
      // clears the password and puts focus back on it.
      final String message = error.getDescription() != null && error.getDescription().length() > 0 ?
          error.getDescription() : getString(R.string.error_generic);
      runOnUiThread(() -> {
        MessageUtilities.showDialog(this, message);
        enableSubmit();
        passwordTv.setText("");
        passwordTv.requestFocus();
      });
    }
  }

  @Override
  public void onUpasaporteAccessToken(String accessToken) {
    // Stores the username so onResume can prefill it next time. The authenticator result extras
    // are what the account system receives when the activity finishes, and RESULT_OK hands the
    // same intent to a caller waiting for a result.
    ApplicationUtilities.setLastAccountUsername(this, username);
    final Intent res = UcursosApi.getAuthenticatorResultOkIntent(username, accessToken);

    setAccountAuthenticatorResult(res.getExtras());
    setResult(RESULT_OK, res);

    Intent startIntent = getIntent();
    if (startIntent != null && startIntent.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
      startActivity(WelcomeActivity.getNewActivityIntent(this));
    }
    // When the activity is stopped or already finishing, it is not finished here; the welcome
    // screen has already been started by then if this is the first account.
    if (!isActivityRunning() || isFinishing()) {
      return;
    }
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();
    isActive = true;
    AnalyticsTracker.getInstance(getApplicationContext()).sendScreenView(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    ApplicationUtilities.checkGooglePlayServices(this);
    UpdateChecker.getInstance().check(this);
    // Prefills the last signed-in username, if any, and moves focus to the password field.
    String username = ApplicationUtilities.getLastAccountUsername(this);
    if (!TextUtils.isEmpty(username)) {
      usernameTv.setText(username);
      passwordTv.requestFocus();
    }
  }

  @Override
  public void onStop() {
    // Cleared before the dialogs are dismissed, so a success callback arriving after this point
    // does not call finish.
    isActive = false;
    dismissDialogs();
    super.onStop();
  }

  @Override
  public boolean isActivityRunning() {
    return isActive;
  }

  @Override
  public void putDialog(AppCompatDialog dialog) {
    if (dialogs == null) {
      return;
    }
    dialogs.add(dialog);
  }

  @Override
  public void dismissDialogs() {
    if (dialogs == null) {
      return;
    }
    // Null entries are skipped, and the list is emptied afterwards so the same dialogs are not
    // dismissed twice.
    for (AppCompatDialog dialog : dialogs) {
      if (dialog == null) {
        continue;
      }
      dialog.dismiss();
    }
    dialogs.clear();
  }

  @Override
  public Activity getActivity() {
    return this;
  }
}
