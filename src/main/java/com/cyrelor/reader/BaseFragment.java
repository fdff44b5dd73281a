/*
 * Shared base for fragments that validate sign-in credentials and show toast messages, where each
 * failed check posts one toast from a string resource. Toasts go through a Handler created in
 * onViewCreated, so showToast needs the view to have been created first.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.idw.transformers.reader.R;

public class BaseFragment extends Fragment {

    protected Handler handler;

    protected void showToast(final String message){
        final Activity activity = getActivity();
        if (activity != null && isAdded()) {
            // The Handler was created on the thread that ran onViewCreated, so callers may invoke
            // this from any thread; the activity is captured now so the toast still has a context
            // when the Runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected void showToastResource(int resourceID){
        if (getActivity() != null && isAdded()) {
            showToast(getString(resourceID));
        }
    }

    protected boolean validateCredentials(String username, String password){
        // The && short-circuits, so an invalid email skips the password check and the user sees at
        // most one toast.
        return validateEmail(username) && validatePassword(password);
    }

    protected boolean validateEmail(String username){
        if(username == null || username.isEmpty()) {
            showToastResource(R.string.pref_enter_email);
            return false;
        } else if(!Patterns.EMAIL_ADDRESS.matcher(username).matches()){
            showToastResource(R.string.pref_enter_valid_email);
            return false;
        }
        return true;
    }

    protected boolean validatePassword(String password){
        if(password == null || password.isEmpty()){
            showToastResource(R.string.pref_enter_a_password);
            return false;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
    }
}
