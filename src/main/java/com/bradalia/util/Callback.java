package com.bradalia.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Stack;

/**
 * Class that abstracts the Java reflection details for executing a method.
 */
public class Callback {
	private static final LogUtil	LOG		= LogUtil.getLogger(Callback.class);
	
	/**
	 * A per-thread stack of callbacks that are currently executing, so nested execute calls on one
	 * thread are tracked. getCurrentCallback returns the innermost one.
	 */
	static ThreadLocal<Stack<Callback>> _threadLocal = new ThreadLocal<Stack<Callback>>();
	
	Object 	_o;
	Method 	_method;
	Map 	_data;

	/**
	 * Looks up a public method by name on the given object, or on the
	 * given class if the object is a Class.
	 * 
	 * @param o - the object (or class) on which the method will be called.
	 * @param method - the name of the method to be called.
	 * @param args - optional arguments to be used when retrieving the method from Java reflection.
	 */
	public Callback(Object o, String method, Class... args) {
		// Lookup failures are logged, not thrown, and _method stays null. execute then catches the
		// resulting exception and returns null, but toString needs _method.
		try {
			_o = o;

			// A Class argument means a static method on that class. getMethod finds only public
			// methods (inherited ones included), and the argument types must match exactly.
			if (_o instanceof Class) {
				_method = ((Class) _o).getMethod(method, args);
			} else {
				_method = _o.getClass().getMethod(method, args);
			}
			// A public method of a class that is not public (a nested or anonymous class) can only
			// be invoked from this package once it is made accessible.
			_method.setAccessible(true);
		} catch (NullPointerException e) {
			LOG.error("Callback init error - null pointer.  object = {}, method = {}" +
					"DONT FORGET TO DECLARE CALLBACK METHOD PUBLIC!!!!",
					e, o, method);
		} catch (Throwable e) {
			LOG.error("Callback init error - could not get method '{}' from object {}." +
					"DONT FORGET TO DECLARE CALLBACK METHOD PUBLIC!!!!",
					e, method, o);
		}
	}
	
	/**
	 * actually call the method.
	 * 
	 * @param args the arguments passed to the method
	 * @return the method's return value, or null if the call failed
	 */
	public Object execute(Object... args) {
		Stack<Callback> stack = _threadLocal.get();
		Object ret=null;
		if(stack==null) {
			stack = new Stack<Callback>();
			_threadLocal.set(stack);
		}
		// Pushed before the invoke so the target can call getCurrentCallback on itself.
		stack.push(this);
		try {
			ret = _method.invoke(_o, args);
		} catch (IllegalArgumentException e) {
			LOG.error("Callback error: wrong number of arguments... {} expects [{}], args provided [{}]",
					_method.getName(),
					printTypes(_method.getParameterTypes()), 
					printTypes(args),
					e);
			// An argument mismatch is rethrown. Any other throwable, including an exception thrown
			// by the target, is logged and swallowed, and execute returns null.
			throw e;
		} catch (Throwable e) {
			LOG.error("Callback error", e);
		} finally {
			stack.pop();
		}
		
		return ret;
	}
	
	/**
	 * Set a Map object to be kept with this callback.
	 * 
	 * @param data
	 */
	public void setData(Map data) {
		_data = data;
	}
	
	/**
	 * 
	 * @return the data kept with this callback.
	 */
	public Map getData() {
		return _data;
	}
	
	/**
	 * 
	 * @return the method associated with this callback.
	 */
	public Method getMethod() {
		return _method;
	}

	public static Callback getCurrentCallback() {
		Stack<Callback> cbs = _threadLocal.get();
		return cbs == null || cbs.isEmpty() ? null : cbs.peek();
	}
	
	/**
	 * Class entries print their own name; other objects print their runtime class name.
	 */
	private String printTypes(Object[] objs) {
		String r="";
		int i=0;
		for(Object o:objs) {
			if(i++>0) r+=", ";
			if(o instanceof Class) {
				r+=((Class)o).getName();
			} else {
				r+= o==null ? "null" : o.getClass().getName();
			}
		}
		return r;
	}
	
	@Override
	public String toString() {
		return _method.getName();
	}
}
