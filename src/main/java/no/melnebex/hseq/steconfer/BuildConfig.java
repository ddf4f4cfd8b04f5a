package no.melnebex.hseq.steconfer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "no.melnebex.hseq.steconfer";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 2;
  public static final boolean MELNEBEX_DEBUG = false;
}
