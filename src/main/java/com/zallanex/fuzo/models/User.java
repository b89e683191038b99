package com.zallanex.fuzo.models;

/**
 * The signed-in user as the sign-in service returns it.
 */
public class User {
    public String id;
    public String username;
    public String email;
}
