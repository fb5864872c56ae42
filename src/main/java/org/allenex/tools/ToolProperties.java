/*
 * Holds tool settings read once from environment variables at class load, each falling back to a
 * default when the variable is unset or empty. The static block runs after the field initializers,
 * since it follows them, and prints the resolved values to stdout. The int, long and boolean
 * getConf overloads end the JVM with status -1 when parsing throws.
 */
package org.allenex.tools;

public class ToolProperties {
  // Hbase Zookeeper IP地址和端口列表
  public static String address = getConf("ADDRESS", "");

  /*------- Lemon Client测试属性 ---------*/
  // 区间数量
  public static long entityNumber = getConf("ENTITY_NUMBER", 10000L);
  // 字段组合数
  public static int fieldNumber = getConf("FIELD_NUMBER", 1000);
  // 字段取值范围
  public static int minValueNumber = getConf("VALUE_NUMBER_MIN", 10);
  public static int maxValueNumber = getConf("VALUE_NUMBER_MAX", 20);

  // TPS
  public static int tps = getConf("TPS", 1000);
  // Total
  public static long total = getConf("TOTAL", 100000L);
  // BATCH NUMBER
  public static int batchNumber = getConf("BATCH_NUMBER", 100);

  /*------- Lemon Table测试属性 ---------*/
  // 线程数量
  public static int threads = getConf("THREADS", 10);

  // 最大尝试次数
  public static int maxTry = getConf("MAX_TRY", 3);

  static {
    System.out.println("ADDRESS:" + address);
    System.out.println("ENTITY_NUMBER:" + entityNumber);
    System.out.println("FIELD_NUMBER:" + fieldNumber);
    System.out.println("VALUE_NUMBER_MIN:" + minValueNumber);
    System.out.println("VALUE_NUMBER_MAX:" + maxValueNumber);
    System.out.println("TPS:" + tps);
    System.out.println("TOTAL_TERMS:" + total);
    System.out.println("BATCH_NUMBER:" + batchNumber);
    System.out.println("THREADS:" + threads);
    System.out.println("MAX_TRY:" + maxTry);
  }

  /**
   * For example FIELD_NUMBER=12abc makes Integer.valueOf throw, so the stack trace is printed and
   * the JVM exits; a value above Integer.MAX_VALUE does the same.
   */
  public static int getConf(String property, int defaultValue) {
    int ret = defaultValue;
    String value = System.getenv(property);
    if (value != null && !value.isEmpty()) {
      try {
        ret = Integer.valueOf(value);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    return ret;
  }

  /**
   * Same as the int overload but parsed as long, so ENTITY_NUMBER=3000000000 is accepted here.
   */
  public static long getConf(String property, long defaultValue) {
    long ret = defaultValue;
    String value = System.getenv(property);
    if (value != null && !value.isEmpty()) {
      try {
        ret = Long.valueOf(value);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    return ret;
  }

  /**
   * Any non-empty value is taken as is, without trimming.
   */
  public static String getConf(String property, String defaultValue) {
    String ret = defaultValue;
    String value = System.getenv(property);
    if (value != null && !value.isEmpty()) {
      ret = value;
    }
    return ret;
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any case and false for anything else, e.g.
   * "yes", so the exit path is not reached for bad text.
   */
  public static boolean getConf(String property, boolean defaultValue) {
    boolean ret = defaultValue;
    String value = System.getenv(property);
    if (value != null && !value.isEmpty()) {
      try {
        ret = Boolean.parseBoolean(value);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    return ret;
  }
}
