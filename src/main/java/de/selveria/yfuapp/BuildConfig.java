package de.selveria.yfuapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.selveria.yfuapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String HOST_A_STUDENT_BADGE_COUNT_URL = "https://app5.exchange-intranet.example/exchange_app/inbound/host_family/hf_categories.json";
    public static final String HOST_A_STUDENT_DEVICE_TOKEN_URL = "https://app5.exchange-intranet.example/exchange_app/inbound/host_family/api";
    public static final String HOST_A_STUDENT_HOME_URL = "https://app5.exchange-intranet.example/exchange_app/inbound/host_family/home";
    public static final String HOST_A_STUDENT_LOGIN_URL = "https://app5.exchange-intranet.example/exchange_app/inbound/host_family/api/authenticate";
    public static final String HOST_A_STUDENT_REGISTRATION_URL = "https://app5.exchange-intranet.example/gastfamilie/registrieren";
    public static final String HOST_A_STUDENT_WEBVIEW_URL = "https://app5.exchange-intranet.example/exchange_app/inbound/host_family/dashboard";
    public static final String STUDY_ABROAD_BADGE_COUNT_URL = "https://app5.exchange-intranet.example/exchange_app/outbound/categories.json?filter=both";
    public static final String STUDY_ABROAD_DEVICE_TOKEN_URL = "https://app5.exchange-intranet.example/exchange_app/outbound/api";
    public static final String STUDY_ABROAD_LOGIN_URL = "https://app5.exchange-intranet.example/exchange_app/outbound/api/authenticate";
    public static final String STUDY_ABROAD_WEBVIEW_URL = "https://app5.exchange-intranet.example/exchange_app/outbound/timeline";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.6.2";
    public static final String YFU_URL = "app5.exchange-intranet.example";
}
