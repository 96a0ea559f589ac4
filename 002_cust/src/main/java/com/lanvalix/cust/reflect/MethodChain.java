/*
 * Parses a text method chain, such as a caller name followed by dotted calls with arguments, into
 * an optional caller name and an ordered list of MethodChainElement entries. The constructor
 * splits off the caller and then walks the rest, using findEnd to find each call's matching ')'.
 * realize passes a starting class through each element in order, and toString joins the parts back
 * together with dots.
 */
package com.lanvalix.cust.reflect;

import com.lanvalix.cust.io.JavaEncoding;

import java.util.ArrayList;
import java.util.List;

public class MethodChain {

  /**
   * Returns the index of the character that closes off the chain element that
   * starts at <code>start</code>. For instance, if
   *
   * <pre>chain = &quot;foo(bar).do())&quot; and start = 4</pre>
   *
   * then the result would be <code>7</code>.
   *
   * @param chain The text to scan.
   * @param start The location to start looking for the end.
   * @param closingChar Which closing character to look for ('}', ')', ']').
   * @return The index of the closing character, or -1 if there is none.
   */
  public static int findEnd( String chain, int start, char closingChar ) {
    // Only these three closers are accepted, and the check runs before any scanning.
    if( closingChar != '}' && closingChar != ']' && closingChar != ')' ) {
      throw new IllegalArgumentException( "Unsupported closing character: " + closingChar );
    }
    // Counts the unmatched openers of the closer's own kind. For "x(y))" with start 0 and ')',
    // index 1 raises the count to 1, index 3 lowers it to 0, and index 4 is returned.
    int numOpens = 0;
    scan:
    for( int i = start; i < chain.length(); i++ ) {
      char c = chain.charAt( i );
      // This test runs before the decrement, so a closer found at depth 0 is returned and the
      // count never goes negative.
      if( c == closingChar && numOpens == 0 ) {
        return i;
      }
      else if( closingChar == '}' && c == '{' ) {
        numOpens += 1;
      }
      else if( closingChar == '}' && c == '}' ) {
        numOpens -= 1;
      }
      if( closingChar == ')' && c == '(' ) {
        numOpens += 1;
      }
      else if( closingChar == ')' && c == ')' ) {
        numOpens -= 1;
      }
      if( closingChar == ']' && c == '[' ) {
        numOpens += 1;
      }
      else if( closingChar == ']' && c == ']' ) {
        numOpens -= 1;
      }
      // String literals are skipped. Each JavaEncoding.decode step counts as one unit, and only a
      // unit that is a lone quote ends the literal, so closers inside quotes are not counted.
      if( c == '"' ) {
        int j = i + 1;
        while( true ) {
          int nextJ = JavaEncoding.decode( chain, j, null );
          if( "\"".equals( chain.substring( j, nextJ ) ) ) {
            i = j;
            continue scan;
          }
          j = nextJ;
        }
      }
    }
    return -1;
  }

  protected final List<MethodChainElement> elements = new ArrayList<>();
  protected final String                   callerName;

  public MethodChain( String expression ) {
    String callerName;
    // The caller name is split off only when a '.' comes before the first '('. With neither
    // character present, the whole text becomes the caller and no elements are parsed.
    int parStart = expression.indexOf( '.' );
    int parEnd = expression.indexOf( '(' );
    if( parStart == -1 && parEnd == -1 ) {
      callerName = expression;
      expression = "";
    }
    else if( parStart != -1 && parStart < parEnd ) {
      callerName = expression.substring( 0, parStart );
      expression = expression.substring( parStart + 1 );
    }
    else {
      // When '(' comes first, as in "foo(x).bar()", there is no caller and the whole text is
      // parsed as elements.
      callerName = null;
    }
    this.callerName = callerName;
    int i = 0;
    if( expression.length() > 0 ) {
      // For "getA(1).getB()", the first pass gives "getA" with params "1" and stops at index 6.
      // The second pass takes ").getB" up to index 12, trims it to "getB", and gets empty params
      // at index 13.
      do {
        int openParen = expression.indexOf( '(', i );
        int closeParen = findEnd( expression, openParen + 1, ')' );
        String methodName = expression.substring( i, openParen );
        // Each later pass starts on the previous ')', so the slice begins with ")." and those
        // characters are stripped.
        while( methodName.startsWith( ")" ) || methodName.startsWith( "." ) ) {
          methodName = methodName.substring( 1 );
        }
        String params = expression.substring( openParen + 1, closeParen );
        MethodChainElement newElement = new MethodChainElement( methodName, params );
        this.elements.add( newElement );
        // Parsing continues only while the character after this ')' is a '.'.
        i = closeParen;
      }
      while( i + 1 < expression.length() && expression.charAt( i + 1 ) == '.' );
    }
  }

  public void add( MethodChainElement newElement ) {
    if( newElement == null ) {
      throw new NullPointerException();
    }
    this.elements.add( newElement );
  }

  public List<MethodChainElement> getElements() {
    // The caller gets a copy, so changing it does not change the chain.
    return new ArrayList<>( this.elements );
  }

  public String getCallerName() {
    return this.callerName;
  }

  public Class realize( Class callerType ) {
    Class result = callerType;
    for( int i = 0; i < this.elements.size(); i++ ) {
      // Each element turns the current class into the next one. Once a step yields null, the rest
      // are skipped and null is returned.
      if( result != null ) {
        result = this.elements.get( i ).realize( result );
      }
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    if( this.callerName != null ) {
      str.append( this.callerName );
      str.append( '.' );
    }
    for( int i = 0; i < this.elements.size(); i++ ) {
      if( i > 0 ) {
        str.append( '.' );
      }
      str.append( this.elements.get( i ).toString() );
    }
    return str.toString();
  }
}
