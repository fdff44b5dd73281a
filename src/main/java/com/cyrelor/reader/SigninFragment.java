/*
 * Sign-in screen: it validates the entered email and password with the BaseFragment checks, sends
 * the hashed password to the API, and hands the resulting User to the host activity. The host
 * activity must implement AuthCallback; it is cast in onViewCreated, used for the sign-up,
 * forgot-password and signed-in events, and cleared in onDetach. Failures are reported as toasts
 * chosen by HTTP status.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.idw.transformers.reader.R;
import com.cyrelor.base.auth.AuthCallback;
import com.cyrelor.base.core.util.PasswordHasher;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninFragment extends BaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private AuthCallback authCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets onResponse detect a request that finished after the fragment
        // left its activity.
        authCallback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException if the host activity does not implement AuthCallback.
        authCallback = (AuthCallback)getActivity();
        final ApiClient client = ApiClientProvider.getClient(getActivity());
        TextView signinTitle = view.findViewById(R.id.signin_screen_title);
        signinTitle.setText(getString(R.string.pref_signin_screen_title, getString(R.string.app_name)));

        TextView signupText = view.findViewById(R.id.label_signup);
        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authCallback.onSignupRequested();
            }
        });

        TextView forgotText = view.findViewById(R.id.label_i_forgot);
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authCallback.onForgotPasswordRequested();
            }
        });


        emailField = view.findViewById(R.id.signin_email);
        passwordField = view.findViewById(R.id.signin_password);
        TextView signinButton = view.findViewById(R.id.signin_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();

                // A failed check has already shown its toast, so the click just ends.
                if(!validateCredentials(email, password)){
                    return;
                }

                // Only the output of PasswordHasher.hash is sent; the plain password stays in the
                // field.
                String encryptedPassword = PasswordHasher.hash(password);
                Call<User> callSignIn = client.signIn(new SigninParams(email, encryptedPassword));
                callSignIn.enqueue(new Callback<User>() {
                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // Failures that produce no HTTP response land here and share the generic
                        // error toast.
                        showToastResource(R.string.pref_unknown_error);
                    }

                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A success after detach falls through to the switch, and its toast is
                        // then dropped by showToastResource because the fragment is no longer
                        // added.
                        if (response.isSuccessful() && authCallback != null) {
                            authCallback.onSignedIn(response.body());
                            return;
                        }

                        // 401 means a wrong password and 404 an unknown email; any other failure
                        // code shows the generic error.
                        switch (response.code()) {
                            case 401:
                                showToastResource(R.string.pref_invalid_password);
                                break;
                            case 404:
                                showToastResource(R.string.pref_invalid_email);
                                break;
                            default:
                                showToastResource(R.string.pref_unknown_error);
                                break;
                        }
                    }
                });
            }
        });


    }
}
