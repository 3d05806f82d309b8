/*
 * A plain mutable holder with a getter and setter per field and no checks; until a setter runs,
 * the ids read 0 and the strings null.
 */
package Dashboard;

/**
 * The user's details from the token in ApplicationSettings.xml; Util.getDetailsOfToken fills it.
 */
public class UserToken {
	private int user_id;
	private int project_id;
	private String user_name;
	private String base_url;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getProject_id() {
		return project_id;
	}

	public void setProject_id(int project_id) {
		this.project_id = project_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getBase_url() {
		return base_url;
	}

	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}
}
