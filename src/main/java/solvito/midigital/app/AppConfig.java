package solvito.midigital.app;

/**
 * Static and non-final, so any code can reassign this at runtime.
 */
public class AppConfig {
    // Server user login url
    public static String URL_LOGIN = "https://backend.example/api/";


}
