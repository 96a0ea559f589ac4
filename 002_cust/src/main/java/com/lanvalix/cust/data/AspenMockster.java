/*
 * Supplies Mockster's compile step: it compiles Java source text against the application classpath
 * and loads the resulting class. The constructor rejects a null folder or key up front, so the
 * failure happens at construction rather than at compile time. The class is loaded by a new
 * byte-array loader whose parent is this class's own loader, built with the temp folder and the
 * deployment id. For example, packageName "a.b" and simpleClassName "Foo" load "a.b.Foo".
 * Compilation errors are logged at WARNING with their messages and then rethrown.
 */
package com.lanvalix.cust.data;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.ByteArrayClassLoader;
import com.x2dev.utils.ByteArrayCompiler;
import com.x2dev.utils.CompilationException;

import java.io.File;
import java.util.logging.Level;

public class AspenMockster extends Mockster {
	File tempFolder;
	BeanManager.PersistenceKey persistenceKey;
	
	public AspenMockster(File tempFolder, BeanManager.PersistenceKey persistenceKey) {
		super();
		if (null == tempFolder) {
			throw new NullPointerException();
		}
		if (null == persistenceKey) {
			throw new NullPointerException();
		}
		this.tempFolder = tempFolder;
		this.persistenceKey = persistenceKey;
	}
	
	
	@Override
	protected Class compileSourceCode(Mockster.SourceCode javaSource) throws Exception {
		try {
			byte[] javaSourceBytes = ByteArrayCompiler.compile(javaSource.body.getBytes(), AppGlobals.getClasspath(),
					this.tempFolder);
			ByteArrayClassLoader classLoader = new ByteArrayClassLoader(AspenMockster.class.getClassLoader(),
					javaSourceBytes, this.tempFolder, this.persistenceKey.getDeploymentId(), null);
			return classLoader.loadClass(javaSource.packageName + "." + javaSource.simpleClassName);
		} catch (CompilationException e) {
			AppGlobals.getLog().log(Level.WARNING, e.getCompilerOutput(), e);
			throw e;
		}
	}
}
