/*
 * Holds the app's shared settings as static fields of one class with no methods: a few mutable
 * fields that start empty, and many string and number constants. Most string constants are either
 * field names used in requests and replies (such as "user_id") or coded values carried in those
 * fields. Coded values are numeric text such as "70", so they compare with equals() on strings,
 * not as numbers. Several constants hold the same text and some names differ only in letter case,
 * so pick a constant by its name, not by its value. The final fields are compile-time constants,
 * so classes that use them take the value in when they are built and must be rebuilt after a
 * change here.
 */
package com.talnotia.neerus.util;

/**
 * Declares no constructor, so Java supplies a public no-argument one; every member is static and
 * is read through the class name.
 */
public class AppConstant 
{
	/**
	 * Mutable and shared by the whole process; it stays null until other code assigns it, so reads
	 * need a null check. Unlike PREF_KEY_SERVER_TIME_ZONE, which is only the name of a saved
	 * setting, this field holds the value itself.
	 */
	public static String serverTimeZone = null;
	/**
	 * Starts null; nothing in this class copies one of the server URL constants into it, so the
	 * code that sets it decides which address applies.
	 */
	public static String baseURL = null;
	public static String host = null;
	/**
	 * An int cannot be null, so 0 is the only "not set" marker here, and any check for an unset
	 * port has to compare against 0.
	 */
	public static int port=0;	
	/**
	 * Non-final and false by default, unlike debuggingEnabled, which is final and so cannot change
	 * while the app runs.
	 */
	public static boolean devApp = false;
	
	/**
	 * All three server URL constants currently hold the same text, so choosing among dev, in and
	 * us yields the same address; editing one leaves the other two unchanged.
	 */
	public static final String devServerUrl = "https://app-server.example";		
	public static final String inServerUrl = "https://app-server.example";	
	public static final String usServerUrl = "https://app-server.example";
	
	/**
	 * neerusEmporio begins with this same address but spells it out again instead of building on
	 * chainUrl, so a change to chainUrl does not carry over to it.
	 */
	public static final String chainUrl = "http://www.retail-chain.example";
	public static final String neerusEmporio = "http://www.retail-chain.example/pages/Emporio/pgid-336223.aspx";
	
	public static final String appName = "Retail Chain";
	public static final boolean debuggingEnabled = false;

	public static final String GLOBAL_TRACKING_ID = "UA-XXXXXXXX-2";
	
	public static final String GA_TRACKING_ID = "UA-XXXXXXXX-1";
	// GCM Project ID
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// Preferences
	public static final String PREF_KEY_SETTINGS = "pref_key_settings";
	/**
	 * Each PREF_KEY_ constant is the name a stored value is kept under; a value is found again
	 * only with the exact same key text, so changing a key's text leaves values saved earlier
	 * under the old name.
	 */
	public static final String PREF_KEY_VERSION = "pref_key_version";
	
	public static final String PREF_KEY_REGISTERED = "pref_key_registered";
	
	public static final String PREF_KEY_USERNAME = "pref_key_username";
	public static final String PREF_KEY_PASSWORD = "pref_key_password";
	
	public static final String PREF_KEY_USE_CURRENT_LOCATION = "pref_key_use_current_location";
	public static final String PREF_KEY_LOGIN_WITH_FACEBOOK = "pref_key_login_with_facebook";
	public static final String PREF_KEY_SHARE_WITH_FACEBOOK = "pref_key_share_with_facebook";
	public static final String PREF_KEY_SHARE_WITH_TWITTER = "pref_key_share_with_twitter";	
	public static final String PREF_KEY_SHARE_WITH_FRIENDS = "pref_key_share_with_friends";
	
	public static final String PREF_KEY_FACEBOOK_ID = "pref_key_facebook_id";
	public static final String PREF_KEY_FACEBOOK_TOKEN = "pref_key_facebook_token";
	public static final String PREF_KEY_FACEBOOK_NAME = "pref_key_facebook_name";
	public static final String PREF_KEY_FACEBOOK_FIRST_NAME = "pref_key_facebook_first_name";
	public static final String PREF_KEY_FACEBOOK_LAST_NAME = "pref_key_facebook_last_name";
	public static final String PREF_KEY_FACEBOOK_GENDER = "pref_key_facebook_gender";
	public static final String PREF_KEY_FACEBOOK_USERNAME = "pref_key_facebook_username";
	public static final String PREF_KEY_FACEBOOK_EMAIL = "pref_key_facebook_email";
	
	public static final String PREF_KEY_TWITTER_ACCESS_TOKEN = "pref_key_twitter_access_token";
	public static final String PREF_KEY_TWITTER_ACCESS_TOKEN_SECRET = "pref_key_twitter_access_token_secret";
	public static final String PREF_KEY_TWITTER_USER_ID = "pref_key_twitter_user_id";
	public static final String PREF_KEY_TWITTER_SCREEN_NAME = "pref_key_twitter_screen_name";
	
	public static final String PREF_KEY_FIRST_NAME = "pref_key_first_name";
	public static final String PREF_KEY_LAST_NAME = "pref_key_last_name";	
	public static final String PREF_KEY_EMAIL = "pref_key_email";
	public static final String PREF_KEY_PHONE = "pref_key_phone";	
	public static final String PREF_KEY_USER_ROLE = "pref_key_user_role";
	
	public static final String PREF_KEY_CARD_NUMBER = "pref_key_card_number";
	public static final String PREF_KEY_CARD_PIN = "pref_key_card_pin";
	
	/**
	 * Distance settings use two keys, this one and PREF_KEY_IS_MILE further down, each kept
	 * separately.
	 */
	public static final String PREF_KEY_DISTANCE_UNIT = "pref_key_distance_unit";
	public static final String PREF_KEY_SEARCH_WITHIN = "pref_key_search_within";
	public static final String PREF_KEY_SEARCH_LIMIT = "pref_key_search_limit";
	public static final String PREF_KEY_SORT_BY = "pref_key_sort_by";	
	/**
	 * Each _OPTIONS key differs from its matching chosen-value key above, so the option list and
	 * the current choice are stored under two different names.
	 */
	public static final String PREF_KEY_SEARCH_WITHIN_OPTIONS = "pref_key_search_within_options";
	public static final String PREF_KEY_SEARCH_LIMIT_OPTIONS = "pref_key_search_limit_options";
	public static final String PREF_KEY_SORT_BY_OPTIONS = "pref_key_sort_by_options";
	
	public static final String PREF_KEY_COUNTRY = "pref_key_country";
	public static final String PREF_KEY_CURRENCY_UNIT = "pref_key_currency_unit";
	public static final String PREF_KEY_TIME_ZONE = "pref_key_time_zone";

	public static final String PREF_KEY_CURR_LOCATION = "pref_key_curr_location";
	public static final String PREF_KEY_CURR_LATITUDE = "pref_key_curr_latitude";
	public static final String PREF_KEY_CURR_LONGITUDE = "pref_key_curr_longitude";

	/**
	 * The GPS keys are separate from the CURR_ keys above, so two pairs of coordinates can be
	 * stored at the same time.
	 */
	public static final String PREF_KEY_GPS_LATITUDE = "pref_key_gps_latitude";
	public static final String PREF_KEY_GPS_LONGITUDE = "pref_key_gps_longitude";
	
	public static final String PREF_KEY_IS_MILE = "pref_key_is_mile";
	
	public static final String PREF_KEY_LAST_SAVED_KEYWORD_ID = "pref_key_last_saved_keyword_id";
	public static final String PREF_KEY_LAST_MODIFIED_KEYWORD_TIME = "pref_key_last_modified_keyword_time";

	public static final String PREF_KEY_BOOKMARKED_PROMOTIONS = "pref_key_bookmarked_promotions";

	// Server Preferences
	public static final String PREF_KEY_SERVER_BASE_URL = "pref_key_server_base_url";
	/**
	 * These keys name stored server settings, while baseURL, host, port and serverTimeZone above
	 * are in-memory fields; this class does not copy values between the two.
	 */
	public static final String PREF_KEY_SERVER_BASE_IMAGE_URL = "pref_key_server_base_image_url";
	public static final String PREF_KEY_SERVER_HOST = "pref_key_server_host";
	public static final String PREF_KEY_SERVER_PORT = "pref_key_server_port";
	public static final String PREF_KEY_SERVER_TIME_ZONE = "pref_key_server_time_zone";
	
	public static final String PREF_KEY_CATEGORY_MAP = "pref_key_category_map";
	
	public static final String PREF_KEY_LAST_SEEN_PUBLIC_MSG_ID = "pref_key_last_seen_public_msg_id";
	public static final String PREF_KEY_LAST_SEEN_PRIVATE_MSG_ID = "pref_key_last_seen_private_msg_id";
	
	// Notification Preferences
	public static final String PREF_KEY_NOTIFICATION = "pref_key_notification";
	public static final String PREF_KEY_NO_UPDATE_NOTIFICATIONS = "pref_key_no_update_notifications";
	public static final String PREF_KEY_NO_MESSAGE_NOTIFICATIONS = "pref_key_no_message_notifications";
	public static final String PREF_KEY_NO_PROMOTION_NOTIFICATIONS = "pref_key_no_promotion_notifications";
	public static final String PREF_KEY_NO_REWARD_NOTIFICATIONS = "pref_key_no_reward_notifications";
	public static final String PREF_KEY_NO_MEMBER_SPECIAL_NOTIFICATIONS = "pref_key_no_member_special_notifications";
	
	// Help Preferences
	public static final String PREF_KEY_FAQ = "pref_key_faq";
	public static final String PREF_KEY_PRIVACY_POLICY = "pref_key_privacy_policy";
	public static final String PREF_KEY_TERMS_OF_USE = "pref_key_terms_of_use";
	public static final String PREF_KEY_CONTACT_US = "pref_key_contact_us";
	
	// Server Communication Constants
	public static final String responseStatusSuccess = "SUCCESS";
	/**
	 * Both status words are upper case, so under equals() a reply carrying "success" in lower case
	 * would match neither of them.
	 */
	public static final String responseStatusFail = "FAIL";

	/**
	 * responseMessage holds the same "message" text as the message and memberSpecialMessage
	 * constants further down.
	 */
	public static final String responseCode = "code";
	public static final String responseMessage = "message";
	public static final String responseData = "data";
	
	public static final String USER_AGENT = "Android-App";
	/**
	 * Same "appid" text as installationAppId, so either constant names the same field.
	 */
	public static final String appID = "appid";
	public static final String notificationFrom = "notification_from";
	public static final String notificationMessage = "notification_message";
	public static final String registrationID = "regID";
	
	public static final String role = "role";
	/**
	 * Role codes are text: "12" equals roleUser under equals(), but "012" does not, even though
	 * both read as the number twelve.
	 */
	public static final String roleUser = "12";
	public static final String roleAdmin = "11";
	public static final String roleMerchant = "64";
	
	public static final String status = "status";
	public static final String created = "created";
	public static final String modified = "modified";
	
	// Unknown Values For Fields Used As Constants
	public static final String productStatusUnknown = "0";
	/**
	 * Both unknown markers are "0", the same text as keywordTypeAll, so a "0" by itself does not
	 * show which of the three is meant.
	 */
	public static final String productAvailabilityUnknown = "0";

	public static final String keywordTypeAll = "0";
	public static final String keywordTypeCategory = "1";
	public static final String keywordTypeSubCategory = "2";
	public static final String keywordTypeBrand = "3";
	public static final String keywordTypeProduct = "4";
	
	public static final String subject = "subject";
	public static final String subjectID = "subjectID";
	public static final String updateSubjectAll = "All";
	/**
	 * Subject constants are display text with spaces and an apostrophe, not codes, so any match
	 * has to agree in case and punctuation exactly.
	 */
	public static final String updateSubjectTodaysSpecial = "Today's Special";
	public static final String updateSubjectEarlyBirdSpecial = "Early Bird Specials";
	public static final String updateSubjectNewArrival = "New Arrival";
	public static final String updateSubjectSpecialOffer = "Special Offer";
	/**
	 * Holds "Business Hours", the same text as msgSubjectBusinessOpening despite the different
	 * names; updateSubjectAll and msgSubjectAll likewise share "All".
	 */
	public static final String updateSubjectBusinessClosing = "Business Hours";
	public static final String updateSubjectCustom = "Custom Subject";
	
	public static final String msgSubjectAll = "All";
	public static final String msgSubjectCompliments = "Compliments";
	public static final String msgSubjectConcerns = "Concerns";
	public static final String msgSubjectProductAvailability = "Product Availability";
	public static final String msgSubjectReturnExchange = "Return/Exchange";
	public static final String msgSubjectBusinessOpening = "Business Hours";
	public static final String msgSubjectOfferStatus = "Offer Status";
	public static final String msgSubjectCustom = "Custom Subject";
	
	public static final String message = "message";
	public static final String messageID = "message_id";
	public static final String messageType = "message_type";
	
	public static final String userMessageOrderby = "orderby_user";
	
	public static final String userID = "user_id";
	public static final String merchantID = "merchant_id";
	public static final String receiptNo = "receipt_no";
	public static final String pin = "pin";
	public static final String remarks = "remarks";
	
	public static final String purchase = "Purchase";
	public static final String purchaseJoiningBonus = "joining_bonus";
	
	/**
	 * chainId holds the code "61", while chainID further down holds the field name
	 * "chain_identifier"; the two names differ only in the case of one letter.
	 */
	public static final String chainId = "61";
	/**
	 * Same "102" text as currencyUnitRupee.
	 */
	public static final String chainCurrencyUnit = "102";
	
	/**
	 * username and userName differ only in case yet name two different fields, "username" and
	 * "user_name".
	 */
	public static final String username = "username";
	public static final String userName = "user_name";
	public static final String password = "password";
	
	public static final String name = "name";
	public static final String firstName = "first_name";	
	public static final String lastName = "last_name";
	public static final String sex = "sex";
	/**
	 * The sex codes "117" and "118" are plain text codes, unrelated to the letters of the words
	 * they stand for.
	 */
	public static final String sexMale = "117";
	public static final String sexFemale = "118";
	public static final String dob = "dob";
	public static final String email = "email";
	public static final String phone = "phone";
	public static final String mobile = "mobile";
	public static final String alternatePhone = "alternate_phone";
	
	public static final String street = "street";
	public static final String area = "area";
	public static final String city = "city";
	
	public static final String authType = "auth_type";
	public static final String authTypeFull = "18";
	public static final String authTypeLimited = "19";
	
	public static final String cardNumber = "card_number";
	/**
	 * The length constants are ints, so they compare directly with String.length(): for
	 * "12345678", length() is 8, equal to cardNumberLength.
	 */
	public static final int cardNumberLength = 8;
	/**
	 * The card pin field is "pincode", which is separate from the "pin" text held by the pin
	 * constant above.
	 */
	public static final String cardPin = "pincode";
	public static final int mobileNumberLength = 10;
	public static final int verificationCodeLength = 6;
	public static final String verificationCode = "verification_code";

	public static final String facebookPost = "facebook_post";
	
	public static final String twitterPost = "twitter_post";
	
	public static final String address = "address";
	
	// Keywords
	public static final String keywords = "keywords";
	public static final String keywordID = "keyword_id";
	/**
	 * Same "name" key as productName, merchantName, orderByName and
	 * talnotiaRedemptionMerchantName. Each is its own constant, so one edit changes only one of
	 * them.
	 */
	public static final String keywordName = "name";
	/**
	 * Same "type" text as feedbackRatingType.
	 */
	public static final String keywordType = "type";

	// Products
	public static final String products = "products";
	public static final String productID = "product_id";
	public static final String productName = "name";
	public static final String productPrice = "price";
	/**
	 * Field names here mix camelCase ("minPrice") and snake_case ("product_id"); each must be used
	 * exactly as written.
	 */
	public static final String productMinPrice = "minPrice";
	public static final String productMaxPrice = "maxPrice";
	public static final String productStatus = "status";
	public static final String productStatusMessage = "status_msg";
	/**
	 * productStatus and productAvailability both name the "status" field, which merchantStatus and
	 * promotionStatus also use.
	 */
	public static final String productAvailability = "status";
	public static final String productAvailabilityAvailable = "70";
	public static final String productAvailabilityOutOfStock = "71";
	public static final String productAvailabilityLimited = "144";
	
	// Product Identifiers
	public static final String productIdentifier = "identifier";
	public static final String productIdentifierType = "identifier_type";
	/**
	 * Identifier types are lower-case words, not numeric codes like most other value sets in this
	 * class.
	 */
	public static final String productIdentifierTypeQRCode = "qrcode";
	public static final String productIdentifierTypeBarcode = "barcode";

	// Gallery
	public static final String gallery = "Gallery";
	public static final String galleryID = "gallery_id";
	public static final String imageURL = "image_url";
	public static final String thumbnailURL = "thumbnail_url";

	// Categories
	public static final String categoryId = "29";
	public static final String categoryClass = "category_class";
	/**
	 * The category class codes run from "140" to "143" in the listed order, with "140" meaning all
	 * classes.
	 */
	public static final String categoryClassAll = "140";
	public static final String categoryClassStores = "141";
	public static final String categoryClassRestaurants = "142";
	public static final String categoryClassServices = "143";
	
	public static final String chainID = "chain_identifier";
	public static final String retailChainID = "retail_chain_id";
	public static final String id = "id";
	public static final String description = "description";
	public static final String itemType = "item_type";
	/**
	 * Item type codes are not one unbroken run: "42" to "45", then "48".
	 */
	public static final String itemTypePromotion = "42";
	public static final String itemTypeUser = "43";
	public static final String itemTypeMerchant = "44";
	public static final String itemTypeProduct = "45";
	public static final String itemTypeUpdate = "48";
	
	// Location
	public static final String latitude = "latitude";
	public static final String longitude = "longitude";

	/**
	 * Several search field names differ from their constant names: searchWithin is "range",
	 * searchText is "search", gpsLatitude is "gpslat".
	 */
	public static final String searchLimit = "limit";
	public static final String searchOffset = "offset";
	public static final String searchOrder = "order";
	public static final String searchWithin = "range";
	public static final String searchText = "search";
	public static final String gpsLatitude = "gpslat";
	public static final String gpsLongitude = "gpslng";
	
	/**
	 * orderByRating holds the same "rating" text as the rating constant.
	 */
	public static final String orderByDistance = "distance";
	public static final String orderByName = "name";
	public static final String orderByExpiry = "expiry";
	public static final String orderByRating = "rating";
	public static final String orderByBestMatch = "best_match";
	public static final String orderByStore = "store";	
	public static final String orderByPosted = "posted";
	
	public static final String groupBy = "group";

	/**
	 * associatedMerchants holds "merchants", while merchant holds the capitalised "Merchant".
	 */
	public static final String associatedMerchants = "merchants";
	public static final String merchant = "Merchant";
	public static final String merchantAdmins = "merchant_administrators";
	public static final String merchantSettings = "settings";
	public static final String merchantStatus = "status";
	public static final String merchantStatusMessage = "status_msg";
	public static final String merchantFoursquareVenueID = "foursquare_venueID";
	public static final String mallID = "mall_id";
	public static final String member = "Member";
	public static final String memberID = "member_id";
	public static final String memberSince = "member_since";

	// Introduced as Time Zone Fields Identifier
	public static final String timeZone = "time_zone";
	/**
	 * Time zone codes are plain ids from "106" to "111", not zone names;
	 * java.util.TimeZone.getTimeZone("106") returns GMT, since it falls back to GMT for ids it
	 * does not recognise.
	 */
	public static final String timeZoneEST = "106";
	public static final String timeZoneCST = "107";
	public static final String timeZoneMST = "108";
	public static final String timeZonePST = "109";
	public static final String timeZoneIST = "110";
	public static final String timeZoneUTC = "111";
	
	// Introduced As Distance Units Identifiers
	public static final String distanceUnit = "distance_unit";
	/**
	 * The distance unit codes "104" and "105" come right after the currency codes "101" to "103".
	 */
	public static final String distanceUnitKm = "104";
	public static final String distanceUnitMile = "105";

	// Feedback Types & Values
	public static final String feedbackComment = "comment";
	/**
	 * feedbackRating holds "Rating" with a capital R, while rating holds lower-case "rating";
	 * under equals() they differ.
	 */
	public static final String feedbackRating = "Rating";
	public static final String rating = "rating";

	public static final String feedbackItems = "items";
	public static final String feedbackRatingValue = "value";
	public static final String feedbackSpending = "spending";
	
	public static final String feedbackRatingType = "type";

	/**
	 * Rating type codes run from "146" to "150", one per kind of rating.
	 */
	public static final String feedbackRatingTypeService = "146";
	public static final String feedbackRatingTypeCollection = "147";
	public static final String feedbackRatingTypeFood = "148";
	public static final String feedbackRatingTypeHygiene = "149";
	public static final String feedbackRatingTypeValueForMoney = "150";
	
	// Installation Details
	public static final String installationAppVersion = "appversion";
	public static final String installationAppId = "appid";
	public static final String installationAppName = "appname";
	public static final String installationAppType = "apptype";
	/**
	 * Lower-case "android" differs from USER_AGENT's "Android-App", so the two are not
	 * interchangeable.
	 */
	public static final String installationAppTypeAndroid = "android";
	public static final String installationDeviceInfo = "deviceinfo";
	public static final String version = "version";

	// Notification Settings
	public static final String appNotification = "app_notification";
	public static final String notificationStatus = "notification_status";
	/**
	 * Enabled and disabled codes for notifications are "119" and "120"; other on/off pairs in this
	 * class use different codes.
	 */
	public static final String notificationStatusEnabled = "119";
	public static final String notificationStatusDisabled = "120";	

	public static final String emailNotification = "email_notification";
	public static final String smsNotification = "sms_notification";

	// Social Networks
	public static final String socialMediaType = "social_media_type";
	
	public static final String socialMediaTypeFacebook = "130";
	public static final String socialMediaTypeTwitter = "131";
	public static final String socialMediaTypeFoursquare = "139";
	
	// Facebook API Parameters
	public static final String facebookID = "facebook_id";
	public static final String facebookUsername = "facebook_username";
	public static final String facebookPagename = "facebook_pagename";

	// Twitter API Parameters
	public static final String twitterID = "twitter_id";
	public static final String twitterUsername = "twitter_username";

	// Facebook API Fields
	public static final String userFacebookID = "facebook_userid";
	/**
	 * userFacebookToken and merchantFacebookToken hold the same "facebook_token" text, and both
	 * Facebook username constants equal facebookUsername's "facebook_username".
	 */
	public static final String userFacebookToken = "facebook_token";
	public static final String userFacebookName = "facebook_name";
	public static final String userFacebookFirstName = "facebook_firstname";
	public static final String userFacebookLastName = "facebook_lastname";
	public static final String userFacebookUsername = "facebook_username";

	/**
	 * merchantFacebookID is "facebookID" in camelCase, while facebookID is "facebook_id"; they
	 * name different fields.
	 */
	public static final String merchantFacebookID = "facebookID";
	public static final String merchantFacebookToken = "facebook_token";
	public static final String merchantFacebookName = "facebook_name";

	public static final String merchantFacebookUsername = "facebook_username";
	public static final String merchantFacebookPagename = "facebook_pagename";
	// Merchant-Facebook Page ID mapping
	public static final String merchantFacebookPageID = "facebook_pageID";	

	// Twitter API Fields
	public static final String userTwitterID = "twitter_userid";
	/**
	 * The user's Twitter token fields are "token_key" and "token_secret", while the merchant's are
	 * "twitter_token_key" and "twitter_token_secret".
	 */
	public static final String userTwitterTokenKey = "token_key";
	public static final String userTwitterTokenSecret = "token_secret";
	public static final String userTwitterName = "twitter_name";
	public static final String userTwitterFirstName = "twitter_firstname";
	public static final String userTwitterLastName = "twitter_lastname";
	public static final String userTwitterUsername = "twitter_username";
	
	public static final String merchantTwitterID = "twitterID";
	public static final String merchantTwitterTokenKey = "twitter_token_key";
	public static final String merchantTwitterTokenSecret = "twitter_token_secret";
	public static final String merchantTwitterName = "twitter_name";
	public static final String merchantTwitterUsername = "twitter_username";
	
	// Promotions
	public static final String promotion = "Promotion";
	public static final String promotionID = "promotion_id";
	public static final String promotionTitle = "promotion_title";
	public static final String promotionType = "promotion_type";
	/**
	 * The promotion type codes are "35" and "36".
	 */
	public static final String promotionTypeGeneric = "35";
	public static final String promotionTypeProductSpecific = "36";
	public static final String promotionRestrictions = "restrictions";
	/**
	 * Same "coupon" text as memberSpecialCoupon.
	 */
	public static final String promotionCouponCode = "coupon";
	public static final String promotionStatus = "status";
	public static final String promotionStatusMessage = "status_msg";
	
	public static final String promotionCount = "count";
	public static final String productOffer = "offer";
	
	// Social Media Specific
	public static final String noFacebookPosts = "no_facebook_posts";
	public static final String noTweets = "no_twitter_posts";
	
	public static final String productTitle = "title";
	public static final String briefInfo = "brief_info";
	
	public static final String transactionType = "transaction_type";
	public static final String amountRewarded = "amount_rewarded";
	public static final String pointsEarned = "points_earned";
	public static final String giftPointsEarned = "gift_points_earned";
	public static final String pointsRedeemed = "points_redeemed";
	public static final String amountRedeemed = "amount_redeemed";
	// Retail Chain Reward Settings
	public static final String rewardSettings = "reward_settings";
	
	/**
	 * Transaction type codes run from "85" to "90", one per kind of transaction.
	 */
	public static final String transactionTypePurchase = "85";
	public static final String transactionTypeRedemption = "86";
	public static final String transactionTypeGift = "87";
	public static final String transactionTypeSocial = "88";
	public static final String transactionTypeCheckin = "89";
	public static final String transactionTypeBonus = "90";
	
	public static final String validFrom = "valid_from";
	public static final String validTo = "valid_to";
	
	public static final String purchaseRewardRate = "purchase_reward_rate";
	public static final String purchaseRedemptionRate = "purchase_redemption_rate";
	public static final String socialRewardRate = "social_reward_rate";
	public static final String checkinRewardRate = "checkin_reward_rate";
	
	public static final String purchaseRewardInfo = "purchase_reward_info";
	public static final String purchaseRedemptionInfo = "purchase_redemption_info";
	public static final String socialRewardInfo = "social_reward_info";
	public static final String checkinRewardInfo = "checkin_reward_info";
	public static final String socialRedemptionInfo = "social_redemption_info";
	public static final String checkinRedemptionInfo = "checkin_redemption_info";
	
	public static final String purchaseRewardStatus = "purchase_reward_status";
	public static final String socialRewardStatus = "social_reward_status";
	/**
	 * socialRedemptionRate and checkinRedemptionRate sit among the status fields but hold rate
	 * field names.
	 */
	public static final String socialRedemptionRate = "social_redemption_rate";
	public static final String checkinRewardStatus = "checkin_reward_status";
	public static final String checkinRedemptionRate = "checkin_redemption_rate";
	
	// Shared Reward Feature/Transaction Status
	public static final String rewardProgramEnabled = "77";
	/**
	 * Reward program codes "77"/"78" differ from appFeatureEnabled/Disabled "79"/"80", so a
	 * feature flag checked against this pair would never match.
	 */
	public static final String rewardProgramDisabled = "78";
	
	public static final String balancePoints = "balance_points";
	
	public static final String rewardProgram = "RewardProgram";
	public static final String rewardTransactionHistory = "RewardTransactionHistory";
	public static final String rewardsFeature = "rewards";
	public static final String messagesFeature = "messages";
	/**
	 * Same "products" text as the products constant.
	 */
	public static final String productsFeature = "products";
	public static final String promotionsFeature = "promotions";
	public static final String appFeatureEnabled = "79";
	public static final String appFeatureDisabled = "80";
	
	public static final String totalPurchasePointsEarned = "total_purchase_points_earned";
	public static final String totalSocialPointsEarned = "total_social_points_earned";
	public static final String totalCheckinPointsEarned = "total_checkin_points_earned";
	
	public static final String totalGiftPointsEarned = "total_gift_points_earned";
	public static final String totalGiftPointsRedeemed = "total_gift_points_redeemed";
	
	public static final String totalAmountRewarded = "total_amount_rewarded";
	public static final String totalAmountRedeemed = "total_amount_redeemed";
	
	public static final String talnotiaPoints = "talnotia_points";
	public static final String talnotiaRedemptionMerchantName = "name";
	/**
	 * Same "address" text as the address constant.
	 */
	public static final String talnotiaRedemptionMerchantAddress = "address";
	public static final String talnotiaRedemptionPoints = "points";
	public static final String talnotiaRedemptionVoucher = "voucher";

	public static final String opening = "opening_hrs";
	public static final String driving = "driving_direction";
	public static final String parking = "parking_info";
	public static final String payment = "payment_info";
	public static final String memberSpecialCoupon = "coupon";
	public static final String memberSpecialMessage = "message";
	public static final String memberSpecialRestrictions = "restrictions";

	// Image Dimensions
	public static final int imageWidth = 576;
	/**
	 * Image sides are 576 and thumbnail sides 144; 576 / 144 = 4, so a thumbnail is a quarter as
	 * wide and as tall, and both are square.
	 */
	public static final int imageHeight = 576;
	public static final int thumbnailWidth = 144;
	public static final int thumbnailHeight = 144;
	
	public static final String productBrand = "brand";
	public static final String productBrandID = "brandID";
	/**
	 * Same "brandID" text as productBrandID.
	 */
	public static final String brandID = "brandID";
	public static final String productNameID = "nameID";
	
	public static final String categoryID = "categoryID";
	public static final String sectionID = "sectionID";
	public static final String sectionName = "section";
	
	public static final String item = "item";
	public static final String itemID = "itemID";
	public static final String recipientID = "recipientID";
	
	public static final String productVariants = "variants";
	
	public static final String productMRP = "mrp";
	
	public static final String country = "country";
	public static final String state = "state";	
	
	public static final String url = "url";
	
	public static final String currencyUnit = "currency_unit";
	/**
	 * Currency units are numeric codes ("101" to "103"), while the country constants below are
	 * plain names such as "India".
	 */
	public static final String currencyUnitDollar = "101";
	public static final String currencyUnitRupee = "102";
	public static final String currencyUnitPound = "103";
	
	public static final String countryIndia = "India";
	public static final String countryUSA = "USA";
	public static final String countryUK = "UK";
	
	public static final String giftPointsRedeemed = "gift_points_redeemed";	
	
	public static final String product = "Product";
	
	/**
	 * Promotion status codes are not one run: "67", "68", then "132", "133".
	 */
	public static final String promotionStatusExpired = "67";
	public static final String promotionStatusArchived = "68";
	public static final String promotionStatusActive = "132";
	public static final String promotionStatusIncorrect = "133";

	// Product Status Values
	public static final String productStatusAvailable = "70";
	public static final String productStatusOutOfStock = "71";
	public static final String productStatusLimited = "144";
	
	public static final String productStatusArchived = "122";
	public static final String productStatusIncorrect = "121";

	/**
	 * Merchant status codes: "123" to "125", then "134".
	 */
	public static final String merchantStatusVerified = "123";
	public static final String merchantStatusPending = "124";
	public static final String merchantStatusIncorrect = "125";
	public static final String merchantStatusOutOfBusiness = "134";
	
	public static final String noMerchants = "no_merchants";
	public static final String noPromotions = "no_promotions";
	public static final String noProducts = "no_products";
	
	public static final String user = "User";

	// Social Media Post
	public static final String socialPostEnabled = "112";
	/**
	 * The social post pair "112"/"113" is its own on/off code set.
	 */
	public static final String socialPostDisabled = "113";
	
	// Member Request Information
	public static final String memberInfoRequired = "74";
	/**
	 * The required and optional codes are "74" and "114".
	 */
	public static final String memberInfoOptional = "114";

	// Member status
	public static final String memberStatusActive = "81";
	/**
	 * Member status codes run from "81" to "83".
	 */
	public static final String memberStatusInactive = "82";
	public static final String memberStatusPending = "83";
	
	public static final String memberAddress = "member_address";
	
	// Message types
	public static final String messageTypeGroup = "95";
	/**
	 * The private type "94" is one below the group type "95", though it is listed after it.
	 */
	public static final String messageTypePrivate = "94";	
	public static final String messageTypeUpdate = "96";
	public static final String messageTypeComment = "97";
	
	public static final String messageTypeLooking = "145";	
	
	public static final String senderType = "sender_type";
	/**
	 * The user sender code "99" is one above the merchant code "98".
	 */
	public static final String senderTypeUser = "99";
	public static final String senderTypeMerchant = "98";
	
	public static final String notificationType = "notification_type";
	
	// Notification types
	public static final String notificationTypeUpdate = "100";
	/**
	 * notificationTypeUpdate "100" differs from messageTypeUpdate "96" and itemTypeUpdate "48", so
	 * an update code from one set never equals one from another.
	 */
	public static final String notificationTypeMessage = "22";
	public static final String notificationTypeReward = "23";
	public static final String notificationTypeMemberSpecial = "129";
	public static final String notificationTypePromotion = "84";

	public static final String recipientType = "recipient_type";
	
	public static final String recipientTypeMembers = "65";
	/**
	 * Recipient type codes are "65" for members and "66" for all.
	 */
	public static final String recipientTypeAll = "66";
	
	public static final String merchantName = "name";
	
	public static final String stores = "stores";
	
	public static final double defaultUSLatitude = 42.358056;
	/**
	 * Coordinates are decimal degrees: a negative longitude lies west of Greenwich, so -71.063611
	 * is about 71.06 degrees west.
	 */
	public static final double defaultUSLongitude = -71.063611;
	
	public static final double defaultINLatitude = 12.966667;
	/**
	 * Both defaults for India are positive, so the point lies north of the equator and east of
	 * Greenwich.
	 */
	public static final double defaultINLongitude = 77.566667;

	/**
	 * The "no_" counters follow the same field naming as noMerchants and noPromotions above.
	 */
	public static final String noMembers = "no_members";
	public static final String noLikes = "no_likes";
	public static final String noViews = "no_views";
	public static final String noMemberSpecials = "no_member_specials";
	public static final String noReviews = "no_reviews";	
	public static final String noFollowers = "no_followers";
	
	public static final String memberEmail = "member_email";
	/**
	 * memberPhone holds "member_mobile", not "member_phone".
	 */
	public static final String memberPhone = "member_mobile";	
	
	public static final String membership = "Membership";
	
	public static final String microReview = "micro_review";
	/**
	 * Micro and detailed reviews use separate field names.
	 */
	public static final String detailedReview = "detailed_review";
	
	
	/**
	 * Follows the same "no_" naming as the other counter fields, but without spaces around the
	 * equals sign.
	 */
	public static final String noKeywords="no_keywords";
	
	/**
	 * Holds the same "points" text as talnotiaRedemptionPoints.
	 */
	public static final String points = "points";
}
