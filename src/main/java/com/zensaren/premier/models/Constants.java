/*
 * Holds the string constants the app uses to reach its web back end: a default domain, relative
 * page and API paths, and a few full addresses for storage, sign-up and password reset. All fields
 * are public static final, so each value is fixed once the class loads and cannot be reassigned.
 */
package com.zensaren.premier.models;

public class Constants {
	/**
	 * Ends with a slash, while the relative paths below start without one.
	 */
	public static final String defaultDomain =              "https://portal.example/";

	public static final String calendarPath =               "app/events.php";
	public static final String contactPath =                "app/contact.php";
	public static final String preferencesPath =            "app/settings.php";
	public static final String pwdConfigPath =              "app/password.php";
	public static final String termsOfServicePath =         "app/terms-of-service.php";
	public static final String privacyPolicyPath =          "app/privacy-policy.php";
	public static final String reportsConfigPath =          "app/support.php";
	public static final String popupPath =			        "api/v2/popup/get/";
	/**
	 * Ends with a hyphen, so it is a prefix that still needs a suffix to name a file.
	 */
	public static final String logoPath =			        "https://storage.googleapis.com/example-media/images/logos/logo-small-";
	/**
	 * Refers to idSchool by its qualified name because a bare forward reference to a field
	 * declared further down would not compile here. idSchool is a compile-time constant, so its
	 * value is already set and this address ends in idSchool=8.
	 */
	public static final String signupPath =                 "https://portal.example/sandbox/jsons/test.php?idSchool=" + Constants.idSchool;

	public static final String resetPwdPath =               "https://portal.example/app/password-forgot.php";

	public static final String statsPath =                  "app/alice-stats.php";

	/**
	 * Also read by signupPath above, so changing it changes that address too.
	 */
	public static final String idSchool = "8";

	/*API V2*/

	public static final String photosPath =           "api/v2/gallery/get/";
	public static final String likesPath =            "api/v2/gallery/likes/";
	public static final String galleryPath =          "api/v2/gallery/lst/";

	public static final String avatarPath =           "https://storage.googleapis.com/example-media/avatars/";
	public static final String loginPath =            "api/v2/user/login/";
	public static final String infoPath =             "api/v2/user/get/";

	public static final String notificationsPath =     "api/v2/notification/get/";
	public static final String feedPath =             "api/v2/feed/get/";

	public static final String tokenPath =            "api/v2/token/upd/";
	
	public static final String functionsPath =        "api/v2/function/get/";
	/**
	 * Has the same value as functionsPath, so both names point at one endpoint.
	 */
	public static final String subFunctionsPath =     "api/v2/function/get/";
	public static final String branchOfficesPath =    "api/v2/branch-office/lst/";

}
