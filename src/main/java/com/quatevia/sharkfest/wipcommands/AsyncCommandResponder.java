/*
 * A Callable that asynchronous operations call when they finish.
 */
package com.quatevia.sharkfest.wipcommands;

import java.util.concurrent.Callable;

public interface AsyncCommandResponder extends Callable<Object> {

}
