/*
 * Carries the session id from a login answer; the constructor accepts name, id and avatar as well
 * but keeps only sid.
 */
package mx.zentarix.playmlite.android.models;

/** The user a login answers with; a null sid means the login failed. */
public class User {

    private String sid;

    public User(String name, String id, String sid, String avatar) {
        this.sid = sid;
    }

    public String getSid() { return sid; }
}
