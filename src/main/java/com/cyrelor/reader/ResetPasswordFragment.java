/*
 * Sends a password-reset request for an email address the user types and reports the outcome in a
 * toast. onViewCreated gets an ApiClient and wires the send button. Each click validates the text,
 * then enqueues an asynchronous resetPassword call, and its callback picks the message from the
 * response code.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.idw.transformers.reader.R;
import com.cyrelor.base.auth.AuthCallback;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that handles all the interactions for enabling the user to reset their password
 * via using their email address.
 */
public class ResetPasswordFragment extends BaseFragment {

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement AuthCallback, or this cast throws ClassCastException as
        // the view is created.
        final AuthCallback activity = (AuthCallback)getActivity();
        // The client is fetched once per view creation and reused for every click.
        final ApiClient apiClient = ApiClientProvider.getClient(getActivity());
        final EditText email = view.findViewById(R.id.email_to_reset);
        view.findViewById(R.id.send_reset_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make sure we have everything we need for the request
                final String e = email.getText().toString();
                // When validateEmail rejects the text, no request is sent.
                if (!validateEmail(e)) {
                    return;
                }

                // Each click enqueues its own asynchronous call, so repeated taps send repeated
                // requests.
                apiClient.resetPassword(new ResetPasswordParams(e))
                        .enqueue(new Callback<ErrorResponse>() {
                            @Override
                            public void onResponse(Call<ErrorResponse> call, Response<ErrorResponse> response) {
                                if (response.isSuccessful()) {
                                    showToastResource(R.string.pref_password_reset);
                                } else if (response.code() == 404) {
                                    ErrorResponse errorResponse = ErrorResponse.from(response.errorBody());
                                    if (errorResponse != null) {
                                        showToast(errorResponse.errorMessage);
                                    } else {
                                        showToastResource(R.string.pref_unknown_error);
                                    }
                                } else {
                                    showToastResource(R.string.pref_unknown_error);
                                }
                            }

                            @Override
                            public void onFailure(Call<ErrorResponse> call, Throwable t) {
                                // Network failures and other call errors that give no response all
                                // show the generic error.
                                showToastResource(R.string.pref_unknown_error);
                            }
                        });
            }
        });
    }
}
