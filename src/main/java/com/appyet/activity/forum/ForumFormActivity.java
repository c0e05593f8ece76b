/*
 * Builds a vertical form in code with one EditText per string resource that hints() returns, plus
 * a send button. send() trims and checks the fields in order, then runs submit() on a background
 * task. A thrown exception is logged and turned into a failed ActionResult that carries its
 * message, so onPostExecute handles a single result type. On success the form sets successResult
 * and finishes; on failure it stays open and shows a toast. Subclasses supply hints() and
 * submit(), and submit() receives its values in the same order as hints().
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;

import app.core.api.ForumApi;
import app.core.common.BaseTask;
import app.core.util.ErrorLogger;

/**
 * A form that sends its fields to the forum server: an empty field is refused, a failure shows
 * the server's message, success returns its result (1 unless a form says otherwise).
 */
public abstract class ForumFormActivity extends AppCompatActivity {

    protected ApplicationContext appContext;
    /**
     * 0 when the intent has no ARG_MODULE_ID.
     */
    protected long moduleId;
    /**
     * Parallel to hints(): fields[i] holds the text that submit() gets as values[i].
     */
    public EditText[] fields;
    /**
     * The result a successful send returns.
     */
    protected int successResult = RESULT_FIRST_USER;

    /**
     * The hints of the form's fields, as string resources.
     */
    protected abstract int[] hints();

    /**
     * Runs on the background thread with trimmed, non-empty values; anything it throws becomes a
     * failed result carrying the exception's message.
     */
    protected abstract ForumApi.ActionResult submit(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int[] hints = hints();
        fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            // Masking is chosen by resource id, so a form gets a hidden field just by listing
            // R.string.password in hints().
            if (hints[i] == R.string.password) {
                fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            form.addView(fields[i]);
        }
        Button send = new Button(this);
        send.setId(R.id.form_submit);
        send.setText(R.string.send);
        send.setOnClickListener(v -> send());
        form.addView(send);
        setContentView(form);
    }

    public void send() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Trimmed, so a field holding only spaces counts as empty, and the trimmed text is
            // what gets sent.
            values[i] = fields[i].getText().toString().trim();
            // Stops at the first empty field, marks only that one, and sends nothing; with
            // recipient "" and subject "x", only the recipient field is marked.
            if (TextUtils.isEmpty(values[i])) {
                fields[i].setError(getString(R.string.field_required));
                Toast.makeText(this, R.string.field_required, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The values were copied into the final array before the task starts, so edits made while
        // the request runs don't change what is sent.
        new BaseTask<Void, Void, ForumApi.ActionResult>() {
            @Override
            public ForumApi.ActionResult doInBackground(Void... params) {
                try {
                    return submit(values);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // The failed result carries only the message; onPostExecute shows it, or the
                    // standard error text when the exception had no message.
                    ForumApi.ActionResult failed = new ForumApi.ActionResult();
                    failed.message = ex.getMessage();
                    return failed;
                }
            }

            @Override
            public void onPostExecute(ForumApi.ActionResult result) {
                if (result.success) {
                    // RESULT_FIRST_USER unless a subclass changed successResult, as the sign-in
                    // forms do with RESULT_OK.
                    setResult(successResult);
                    finish();
                } else {
                    Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
