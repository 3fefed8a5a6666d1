/*
 * Holds the signed-in user's profile in one lazily created instance; screens write the fields and
 * read them back through getSharedInstance, so they all see the same values.
 */
package com.jallato.iemaker2.account;

/**
 * The logged-in user's profile as shown in the drawer, shared by all screens.
 */
public class AccountManager {

    private static AccountManager sInstance;

    /**
     * Starts false and changes only through setLoaded; setting it does not clear or fill the other
     * fields.
     */
    private boolean loaded;
    private String name;
    private String email;
    private String img;
    private String token;

    private AccountManager() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized AccountManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new AccountManager();
        }
        return sInstance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * The token is stored here; this class has no getter for it.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
