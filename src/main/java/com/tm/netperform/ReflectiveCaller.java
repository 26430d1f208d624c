package com.tm.netperform;

import app.core.CoreMediator;

import java.lang.reflect.Method;
import java.util.HashSet;

public class ReflectiveCaller {

  private static final String LOGTAG = "NP.Reflection";

  /**
   * Holds method names whose lookup failed. The check is by name only, so one miss hides every
   * overload with that name.
   */
  private final HashSet<String> missingMethods = new HashSet<String>();

  private Object target;

  private Class targetClass;

	/**
	 * Inject target object to be used or the helper
	 */
  public ReflectiveCaller(Object target, Class targetClass) {
    this.target = target;
    this.targetClass = targetClass;
  }

	/**
	 * Get the target object to be used or the helper
	 */
	public Object getTarget() {
		return this.target;
	}

	/**
	 * @param methodName      Name of the method
	 * @param parameterTypes Parameter types of the method
	 * @return  Method if available, null otherwise
	 */
  @SuppressWarnings("unchecked")
  public Method findMethod(String methodName, @SuppressWarnings("rawtypes") Class[] parameterTypes){
    Method method = null;
    if (!missingMethods.contains(methodName)) {
      try {
        // getDeclaredMethod finds only methods declared on targetClass itself, private ones
        // included, and never inherited ones.
        method = targetClass.getDeclaredMethod(methodName, parameterTypes);
        Logger.log(LOGTAG, "method >>" + methodName + "<< available");
      } catch (NoSuchMethodException e) {
        missingMethods.add(methodName);
        Logger.log(LOGTAG, "getMethod() failed with method name: " + methodName);
        Logger.log(LOGTAG, e.toString());
      }
    } else {
      Logger.log(LOGTAG, "HashSet for NoSuchMethodException contains method name: " + methodName);
    }
    return method;
  }

	/**
	 * Invoke method for given target
	 */
	public Object invoke(String methodName, Object target){
		// Calls a no-argument method on the given target, not on the injected one.
		return invokeMethod(methodName, new Class[]{}, target);
	}

	@SuppressWarnings("unchecked")
	private Object invokeMethod(String methodName, @SuppressWarnings("rawtypes") Class[] parameterTypes,
								Object target) {
		try{
			final Method method = findMethod(methodName, parameterTypes);
			if (method != null) {
				method.setAccessible(true);
				// A void method yields null here.
				return method.invoke(target);
			}

		} catch (Exception e) {
			CoreMediator.logException(e);
		}

		// A failed lookup or invocation returns a fresh Object, so null never signals failure.
		return new Object();
	}

}
