/*
 * Stand-in for the LocalizableFactory of the localization module: it knows no locales and always gives the
 * default texts.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Creates the implementations of {@link Localizable Localizable} interfaces.
 */
public final class LocalizableFactory {
	private LocalizableFactory() {
	}

	/**
	 * Creates an implementation whose methods return their {@link DefaultString DefaultString} text with each
	 * {@code {n}} replaced by the n-th argument as written by {@link String#valueOf(Object)}.
	 *
	 * @param <T> the type of the interface
	 * @param type the interface
	 * @return the implementation
	 */
	public static <T> T create(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			String text = method.getAnnotation(DefaultString.class).value();
			for (int i = 0; args != null && i < args.length; i++) {
				text = text.replace("{" + i + "}", String.valueOf(args[i]));
			}
			return text;
		}));
	}
}
