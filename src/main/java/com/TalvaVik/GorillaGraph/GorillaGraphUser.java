/*
 * Plain holder for one cached user's id, user name, display name and picture URL, as returned by
 * getCachedUsers.
 */
package com.TalvaVik.GorillaGraph;

public class GorillaGraphUser {
	public String userId;
	public String userName;
	public String displayName;
	public String pictureUrl;

	public GorillaGraphUser(String user_id, String user_name, String display_name, String picture_url) {
		userId = user_id;
		userName = user_name;
		displayName = display_name;
		pictureUrl = picture_url;
	}
}
