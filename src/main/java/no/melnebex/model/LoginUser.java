/*
 * Plain holder for a user name and password with no checks; both stay null until their setters
 * run.
 */
package no.melnebex.model;

/**
 * The stored app user name and password used to log in again.
 */
public class LoginUser {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
