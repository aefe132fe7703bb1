/*
 * Collects a name, email and message for a new comment or a reply and posts it to the API.
 * newInstance packs the target comment and a type into the arguments. onCreate unpacks them and
 * sets up a Saripaar Validator, onStart wires the submit button to validation, and the validator
 * calls back onValidationSucceeded or onValidationFailed. A successful send saves a local copy,
 * and each error alert offers a retry that resends the same inputs.
 */
package com.garmeria.irib.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.SendResponse;
import com.garmeria.irib.R;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.CommentModel;
import com.garmeria.irib.util.AlertFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentSendDialog extends DialogFragment implements Validator.ValidationListener {
	private CommentModel comment;
	/**
	 * 0 for a new comment; any other value is a reply, whose quoted text onStart shows.
	 */
	private int type;
	private AppCompatEditText nameInput, emailInput;
	/**
	 * This is the only annotated field in the class, so it is the only view the validator can
	 * report as failing.
	 */
	@NotEmpty
	private AppCompatEditText messageInput;
	private Validator validator;
	private LinearLayout replySection;
	private TextView replyBody;

	public static CommentSendDialog newInstance(CommentModel comment, int type) {
		CommentSendDialog dialog = new CommentSendDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putSerializable("comment", comment);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comment = (CommentModel) getArguments().getSerializable("comment");
		type = getArguments().getInt("type");

		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(R.layout.fragment_commentsend);
		builder.setTitle(getString(R.string.commentsend_dialog_title));
		// The listener is empty because onStart replaces this button's click handling.
		builder.setNeutralButton(getString(R.string.comment_submit_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// DialogFragment shows its dialog in super.onStart, so the layout set on the builder is
		// inflated only by now and its views and buttons can be found.
		AlertDialog dialog = (AlertDialog) getDialog();
		nameInput = dialog.findViewById(R.id.commentsend_name);
		messageInput = dialog.findViewById(R.id.commentsend_body);
		emailInput = dialog.findViewById(R.id.commentsend_email);
		replySection = dialog.findViewById(R.id.commentsend_replay_section);
		replyBody = dialog.findViewById(R.id.commentsend_replay_body);

		if (type == 0) {
			replySection.setVisibility(View.GONE);
		} else {
			replyBody.setText(comment.getComment_message());
		}

		// The submit button validates the form instead of closing the dialog
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validator.validate();
			}
		});
	}

	@Override
	public void onValidationSucceeded() {
		// Each call, including each retry, opens its own progress alert; the listeners below close
		// the one from this call.
		final SweetAlertDialog progressDialog = AlertFactory.connectingAlert(getContext());
		progressDialog.show();

		// Sends the target comment's cid and its comment id narrowed to int, along with the raw
		// text of the three inputs.
		ApiClient.createApi()
				.sendComment(Language.code, "json",
						comment.getCid(),
						(int) comment.getComment_id(),
						readText(nameInput),
						readText(emailInput),
						readText(messageInput)
				)
				.enqueue(new Callback<SendResponse>() {
					@Override
					public void onResponse(Call<SendResponse> call, Response<SendResponse> response) {
						// The form may have been closed before the answer came.
						if (!isAdded()) return;
						if (response.body() != null && response.body().isSuccess()) {
							progressDialog.dismissWithAnimation();
							// The form closes before the success alert, but the fields still hold
							// its input views, which are read again below.
							dismiss();

							AlertFactory.successAlert(getContext(), R.string.commentsend_success)
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											progressDialog.dismissWithAnimation();
											sweetAlertDialog.dismissWithAnimation();
										}
									})
									.show();

							// A local copy of what was sent is stored, stamped with the current
							// time in milliseconds as a string and carrying the target comment's
							// news title.
							CommentModel comment = new CommentModel(
									0L,
									readText(nameInput),
									readText(emailInput),
									readText(messageInput),
									String.valueOf(Calendar.getInstance().getTimeInMillis()),
									CommentSendDialog.this.comment.getCid(),
									null,
									null,
									null,
									0,
									0,
									(int) CommentSendDialog.this.comment.getCid()
							);
							comment.setNews_title(CommentSendDialog.this.comment.getNews_title());
							comment.save();

						} else {
							// With no body the general error text is used; otherwise the server's
							// message is shown.
							AlertFactory.errorAlert(getContext(), response.body() != null ? response.body().getMessage() : getString(R.string.error_general))
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											progressDialog.dismissWithAnimation();
											sweetAlertDialog.dismissWithAnimation();
											// Confirming retries by running the whole send again
											// with the current input values.
											onValidationSucceeded();
										}
									})
									.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											progressDialog.dismissWithAnimation();
											sweetAlertDialog.dismissWithAnimation();
										}
									})
									.show();
						}
					}

					@Override
					public void onFailure(Call<SendResponse> call, Throwable t) {
						// The trace is printed even when the form is already gone.
						t.printStackTrace();
						if (!isAdded()) return;

						AlertFactory.errorAlertResource(getContext(), R.string.error_general)
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										progressDialog.dismissWithAnimation();
										sweetAlertDialog.dismiss();
										onValidationSucceeded();
									}
								})
								.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										progressDialog.dismissWithAnimation();
										sweetAlertDialog.dismissWithAnimation();
									}
								})
								.show();
					}
				});
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// The cast holds because only an AppCompatEditText field is annotated; every failing view
		// gets the same message.
		for (ValidationError error : errors) {
			View view = error.getView();
			String message = getContext().getString(R.string.form_edittext_validation);
			((AppCompatEditText) view).setError(message);
		}
	}

	private String readText(AppCompatEditText editText) {
		return editText.getText().toString();
	}

}
