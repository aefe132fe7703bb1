/*
 * Runs a feedback form: when the view is created it fetches the department list for the current
 * language and fills the spinner. If that list is empty or the request fails, the spinner instead
 * gets one fixed, locked entry with id 1. Pressing submit runs the annotation-driven Validator
 * over the text fields, and only a full pass posts name, email, body and selectedDeptId under a
 * progress dialog. A rejected answer or a failed request ends in an error alert: confirm closes
 * both dialogs and sends again, and cancel only closes them.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.DeptResponse;
import com.garmeria.irib.API.SendResponse;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.DeptAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.util.AlertFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackFragment extends BaseMainFragment implements View.OnClickListener, Validator.ValidationListener, Serializable {

    /**
     * Saripaar's Validator finds these annotations on the fields by reflection, so both fields
     * must hold text before sendFeedback can run.
     */
    @NotEmpty
    private AppCompatEditText nameInput,bodyInput;
    /**
     * emailInput must be non-empty and also pass the library's email-format rule.
     */
    @Email
    @NotEmpty
    private AppCompatEditText emailInput;
    private Button submitButton;
    private Validator validator;
    private Spinner deptSpinner;
    private ContentLoadingProgressBar deptLoading;

    /**
     * Department id sent with the feedback. It starts at 1, the same id the fallback uses, so a
     * submit before any department list arrives still sends a defined value.
     */
    private int selectedDeptId = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are filled here because onViewCreated, the validator and the network
        // callbacks all use them later; they are only valid after this runs.
        View view = inflater.inflate(R.layout.fragment_feedback,container,false);

        nameInput = view.findViewById(R.id.feed_name);
        emailInput = view.findViewById(R.id.feed_email);
        deptSpinner = view.findViewById(R.id.feed_dept);
        bodyInput = view.findViewById(R.id.feed_body);
        submitButton = view.findViewById(R.id.feed_submit);
        deptLoading = view.findViewById(R.id.feed_dept_loading);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The Validator is built on this fragment, so it checks the annotated fields assigned in
        // onCreateView; it must be created after those assignments.
        validator = new Validator(this);
        submitButton.setOnClickListener(this);
        validator.setValidationListener(this);
        loadDepts();
    }

    private void loadDepts() {
        // The call is asynchronous, so the spinner stays hidden behind deptLoading until one of
        // the two callbacks below chooses what to show.
        ApiClient.createApi().getDept(Language.code, "json").enqueue(new Callback<List<DeptResponse>>() {
            @Override
            public void onResponse(Call<List<DeptResponse>> call, Response<List<DeptResponse>> response) {
                // A missing or empty list goes to the fallback, so the spinner is never left empty
                // and hidden behind the loading bar.
                if (response != null && response.body() != null && !response.body().isEmpty()) {
                    deptSpinner.setAdapter(new DeptAdapter(response.body()));
                    deptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // This takes the adapter's item id, not the row position, so whatever
                            // DeptAdapter reports as an item id is what gets sent as the
                            // department.
                            selectedDeptId = (int) id;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // The spinner is shown only after its adapter and listener are set, so the
                    // user never sees an empty spinner.
                    showDeptSpinner();
                } else {
                    useDefaultDept();
                }
            }

            // On failure the single fixed department is offered, as for an empty answer.
            @Override
            public void onFailure(Call<List<DeptResponse>> call, Throwable t) {
                useDefaultDept();
            }
        });
    }

    private void showDeptSpinner() {
        deptLoading.setVisibility(View.GONE);
        deptSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the server returns no departments or cannot be reached. It shows one fixed entry
     * with id 1 and disables the spinner so the id cannot change.
     */
    private void useDefaultDept() {
        List<DeptResponse> items = new ArrayList<>();
        items.add(new DeptResponse(1, "پیش فرض", 'E', 1, "system", "null"));
        deptSpinner.setAdapter(new DeptAdapter(items));
        // This resets the id even if an earlier list had set another value, keeping the sent id
        // equal to the only entry shown.
        selectedDeptId = 1;
        deptSpinner.setEnabled(false);
        showDeptSpinner();
    }

    /**
     * Reads the current text at call time; sendFeedback uses it to build the request, so edits
     * made before submit are included.
     */
    public String textOf(AppCompatEditText editText) {
        return editText.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // validate() returns nothing useful; the result comes back through onValidationSucceeded
        // or onValidationFailed.
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        sendFeedback();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failing view gets the same generic message. Edit texts show it inline, and any
        // other view gets a toast, so several failures can queue several toasts.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = getContext().getString(R.string.form_edittext_validation);
            if (view instanceof AppCompatEditText) {
                ((AppCompatEditText) view).setError(message);
            } else {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void sendFeedback() {
        // A new connecting dialog is made for each send. The retry paths dismiss the old one
        // before calling sendFeedback, which then shows a fresh one.
        final SweetAlertDialog dialog = AlertFactory.connectingAlert(getContext());
        dialog.show();

        ApiClient.createApi().sendFeed(
                Language.code,
                "json",
                textOf(nameInput),
                textOf(emailInput),
                textOf(bodyInput),
                selectedDeptId).enqueue(new Callback<SendResponse>() {
            @Override
            public void onResponse(Call<SendResponse> call, Response<SendResponse> response) {
                // The screen may have been left before the answer came.
                if (!isAdded()) return;
                // Success needs both a parsed body and its success flag. An HTTP error status
                // usually leaves body() null, so it falls to the error alert with the general
                // message.
                if (response.body() != null && response.body().isSuccess()) {
                    dialog.dismissWithAnimation();
                    AlertFactory.successAlertMessage(getContext(), response.body().getMessage()).show();
                } else {
                    AlertFactory.errorAlert(getContext(), response.body() != null ? response.body().getMessage() : getString(R.string.error_general))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // The connecting dialog stays up under the error alert until a
                                // button is pressed. It is closed here before the retry opens a
                                // new one, so dialogs do not pile up.
                                dialog.dismissWithAnimation();
                                // retry
                                sendFeedback();
                            }
                        }
                    ).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            dialog.dismissWithAnimation();
                        }
                    }).show();
                }
            }

            @Override
            public void onFailure(Call<SendResponse> call, Throwable t) {
                if (!isAdded()) return;
                // A ConnectException gets the network message, and any other throwable, such as a
                // timeout or a parse error, gets the general one. Both offer the same retry and
                // cancel.
                if (t instanceof ConnectException) {
                    AlertFactory.errorAlertResource(getContext(), R.string.error_network)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // On retry the error alert is closed without animation, while
                                    // the connecting dialog is closed with animation.
                                    sweetAlertDialog.dismiss();
                                    dialog.dismissWithAnimation();
                                    // retry
                                    sendFeedback();
                                }
                            }
                            ).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            dialog.dismissWithAnimation();
                        }
                    }).show();
                } else {
                    AlertFactory.errorAlertResource(getContext(), R.string.error_general)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    dialog.dismissWithAnimation();
                                    // retry
                                    sendFeedback();
                                }
                            }
                            ).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            dialog.dismissWithAnimation();
                        }
                    }).show();
                }
            }
        });
    }
}
