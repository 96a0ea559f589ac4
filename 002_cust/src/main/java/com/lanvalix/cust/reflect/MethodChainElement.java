/*
 * Holds one named step of a method chain, with its parameter text. realize resolves the name
 * against a given class through reflection, and records and returns the method's return type.
 */
package com.lanvalix.cust.reflect;

import java.lang.reflect.Method;
import java.util.Objects;

public class MethodChainElement {
  protected final String methodName;
  protected final String params;
  /**
   * Both stay null until realize succeeds.
   */
  protected Class        returnType;
  protected Method       method;

  public MethodChainElement( String methodName, String params ) {
    this.methodName = methodName;
    this.params = params;
  }

  public Class getReturnType() {
    return this.returnType;
  }

  public Method getMethod() {
    return this.method;
  }

  @Override
  public int hashCode() {
    // The hash is built from the name and params only. Objects that are equal share those fields,
    // so the hash stays consistent with equals.
    return toString().hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof MethodChainElement ) ) {
      return false;
    }
    MethodChainElement other = (MethodChainElement) obj;
    if( !Objects.equals( this.returnType, other.returnType ) ) {
      return false;
    }
    if( !Objects.equals( this.method, other.method ) ) {
      return false;
    }
    if( !Objects.equals( this.methodName, other.methodName ) ) {
      return false;
    }
    if( !Objects.equals( this.params, other.params ) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return this.methodName + "(" + this.params + ")";
  }

  public Class realize( Class callerType ) {
    try {
      // The lookup finds a public method by name with no parameter types. The params text plays no
      // part in it.
      this.method = callerType.getMethod( this.methodName );
      this.returnType = this.method.getReturnType();
      return this.returnType;
    }
    catch( NoSuchMethodException e ) {
      // On failure it returns null, and any method and return type from an earlier successful call
      // are kept.
      return null;
    }
    catch( SecurityException e ) {
      return null;
    }
  }
}
