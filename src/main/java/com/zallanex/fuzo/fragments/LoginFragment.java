/*
 * Logs a user in with a username and password and saves the resulting token and user profile in
 * the activity's private preferences. A button click starts OAuthTask, whose onPostExecute stores
 * the token and starts UserTask with it; UserTask fetches the user and stores it as JSON. Both
 * tasks are cancelled on pause and on destroy, and a cancelled AsyncTask skips its onPostExecute,
 * so leaving the screen mid-login stops the chain at that step.
 */
package com.zallanex.fuzo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.API;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.models.User;
import com.veldatro.android.lib.utils.Utils;

public class LoginFragment extends BaseFragment
{
	public final static String TAG = BaseFragment.class.getSimpleName();
	
	private EditText editUser;
	private EditText editPassword;
	private View loginButton;
	private String username;
	private String password;
	private View socialButton;
	private OAuthTask oAuthTask;
	private UserTokenManager userTokenManager;
	private User user;
	private UserTask userTask;
	private String userToken;
	
	public static LoginFragment newInstance()
	{
		return new LoginFragment();
	}
	
	@Override
	protected int onCreateViewWithId()
	{
		return R.layout.fragment_login;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getView().setBackgroundColor(Color.WHITE);
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_fz_color)));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Created here and not at field declaration because its field initializers call
		// getActivity(), which needs the fragment attached.
		userTokenManager = new UserTokenManager();
		editUser = ui.id(R.id.login_kurier_username_edit).getEditText();
		editPassword = ui.id(R.id.login_kurier_password_edit).getEditText();
		loginButton = ui.id(R.id.login_kurier_login_button).getView();
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				username = editUser.getText().toString();
				password = editPassword.getText().toString();
				// Missing or empty input starts nothing and shows no message.
				if(!Utils.isNullOrEmpty(username) && !Utils.isNullOrEmpty(password))
				{
					oAuthTask = new OAuthTask();
					oAuthTask.execute(username, password);
				}
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		clearAsyncTasks();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		clearAsyncTasks();
	}
	
	/**
	 * Nulls each reference after cancelling, so a second call, as when onDestroy follows onPause,
	 * does nothing.
	 */
	public void clearAsyncTasks()
	{
		if(oAuthTask != null)
		{
			oAuthTask.cancel(true);
			oAuthTask = null;
		}
	
		if(userTask != null)
		{
			userTask.cancel(true);
			userTask = null;
		}
	}
	
	
	/**
	 * Keeps the token and the user under fixed keys; commit writes synchronously on the calling
	 * thread, which here is the main thread via onPostExecute.
	 */
	private class UserTokenManager
	{
		private static final String TOKEN = "TOKEN";
		private static final String USER = "USER";
		private SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		private SharedPreferences.Editor editor = prefs.edit();
		private Gson gson = new Gson();
		
		public UserTokenManager()
		{}
		
		public void storeToken(String token)
		{            
			editor.putString(TOKEN, token);
			editor.commit();
			Log.i(TAG, "Stored token");
		}
		
		public String getToken()
		{
			return prefs.getString(TOKEN, "");
		}
		
		public void storeUser(User user)
		{
			String saveUser = gson.toJson(user);
			editor.putString(USER, saveUser);
			editor.commit();
			Log.i(TAG, "Stored this user: " + saveUser);
		}
		
		/**
		 * Returns null when nothing is stored, since the empty-string default fails the
		 * isNullOrEmpty check.
		 */
		public User getUser()
		{
			String json = prefs.getString(USER, "");
			if(!Utils.isNullOrEmpty(json))
			{
				return gson.fromJson(json, User.class);
			}
			return null;
		}
	}
	
	
	private class OAuthTask extends AsyncTask<String, Void, String>
	{	
		private String username;
		private String password;
		
		@Override
		protected String doInBackground(String... params)
		{
			username = params[0];
			password = params[1];
			return API.getAccessToken(username, password);
		}

		@Override
		protected void onPostExecute(String string)
		{
			super.onPostExecute(string);
			// Runs on the main thread after the background call; the token is saved before
			// UserTask starts, so it stays stored even if the user fetch is cancelled.
			userTokenManager.storeToken(string);
			
			userTask = new UserTask();
			userTask.execute(string);
		}
	}
	
	
	private class UserTask extends AsyncTask<String, Void, User>
	{
		private String token;
		
		@Override
		protected User doInBackground(String... params)
		{
			token = params[0];
			return API.getUser(token);
		}

		@Override
		protected void onPostExecute(User user)
		{
			super.onPostExecute(user);
			
			userTokenManager.storeUser(user);
		}
	}
}
