package cn.dradeno.like3phone.member.object;

/**
 * The db.mode reply: mode 1 keeps a local SQLite replica of the master, mode 2 reads and writes
 * the master's MySQL database with these credentials.
 */
public class DBProperties {

	int mode;

	/**
	 * user, password and database stay null when the reply sends nil for them.
	 */
	String user;

	String password;

	String database;

	public int getMode() {
		return mode;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDatabase() {
		return database;
	}
}
