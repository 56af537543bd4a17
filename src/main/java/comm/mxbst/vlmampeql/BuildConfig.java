package comm.mxbst.vlmampeql;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "comm.mxbst.vlmampeql";
  public static final String BUILD_TYPE = "release";
  public static final String CONTENT_PROVIDER_AUTHORITY = "comm.mxbst.vlmampeql.provider";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.1";
}
