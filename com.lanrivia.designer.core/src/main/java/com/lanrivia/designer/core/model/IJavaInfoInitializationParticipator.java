package com.lanrivia.designer.core.model;

/**
 * Takes part in the initialization of each new JavaInfo.
 */
public interface IJavaInfoInitializationParticipator {
	void process(JavaInfo javaInfo) throws Exception;
}
