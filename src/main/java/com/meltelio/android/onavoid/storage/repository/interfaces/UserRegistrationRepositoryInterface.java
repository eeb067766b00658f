/*
 * Declares stored registration data: a registered flag that this interface can set but not clear,
 * plus user id, username, password and the time of the last registration prompt.
 */
package com.meltelio.android.onavoid.storage.repository.interfaces;

public interface UserRegistrationRepositoryInterface {
	
	public boolean isUserRegistered();
	public void setUserRegistered();

	public String getUserId();
	public void setUserId(String userId);

	public long getLastUserRegistrationPromptTime();
	public void setLastUserRegistrationPromptTime(long lastUserRegistrationPromptTime);

	public String getPassword();
	public void setPassword(String password);
	
	public String getUsername();
	public void setUsername(String username);

}
