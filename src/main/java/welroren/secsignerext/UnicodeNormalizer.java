/*
 * Applies Unicode NFC through java.text.Normalizer found by reflection, and returns the input
 * unchanged whenever that is not possible. The lookup runs only on the first call; after that,
 * initialized, normalizeMethod and failed decide what each call does. Any error during lookup or
 * invocation sets failed, which turns every later call into a pass-through.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UnicodeNormalizer implements StringNormalizer { // (NFC) normalizer

  private boolean failed = false;
  private boolean initialized = false;
  private Method normalizeMethod = null;
  private Object nfcForm = null;

  public String normalize(String msg) {
    if (failed) {
      return msg;
    }
    if (initialized && normalizeMethod == null) {
      return msg;
    }

    if (!initialized && normalizeMethod == null) {
      try {
        initialized = true;
        Class clazz = Class.forName("java.text.Normalizer");
        Method[] methods = clazz.getMethods();
        // Takes the first public method named normalize. NFC is a static field of Normalizer.Form,
        // so it is read with get(null).
        for (int i = 0; i < methods.length && null == normalizeMethod; ++i) {
          if (methods[i].getName().equals("normalize")) {
            normalizeMethod = methods[i];
          }
        }
        Field[] fields = Class.forName("java.text.Normalizer$Form").getDeclaredFields();
        for (int i = 0; i < fields.length && null == nfcForm; ++i) {
          if (fields[i].getName().equals("NFC")) {
            nfcForm = fields[i].get(null);
          }
        }
      } catch (Throwable ex) {
        failed = true;
        Log.warn("Could not initialize a Unicode normalizer: " + ex.getMessage());
      }
    }

    if (normalizeMethod != null) {
      try {
        return (String) normalizeMethod.invoke(null, new Object[]{msg, nfcForm});
      } catch (Throwable ex) {
        failed = true;
        Log.warn("Could not invoke Unicode normalizers 'normalize' method: " + ex.getMessage());
      }
    }

    return msg;
  }
}
