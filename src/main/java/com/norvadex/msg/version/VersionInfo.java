/*
 * Reports the version of this library and of several optional third-party libraries, reading each
 * version by reflection so that a missing library yields a line rather than a failure.
 * print(PrintWriter) does the work, and asString and print(OutputStream) only wrap a StringWriter
 * or stream around it. Each library line comes from printVersionForField or printVersionForMethod,
 * which load the named class and read a field or call a no-argument method.
 */
package com.norvadex.msg.version;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Utility class for getting information about versions of different jar files.
 */
public class VersionInfo
{

    /**
     * Full set of version information for msg, the JMS client and other relevant packages.
     */
    public static String asString()
    {
        StringWriter strWriter = new StringWriter();
        // print flushes before returning, so the StringWriter already holds the whole report when
        // read.
        print(new PrintWriter(strWriter));
        return strWriter.toString();
    }

    /**
     * Full set of version information for msg, the JMS client and other relevant packages.
     */
    public static void print(OutputStream stream)
    {
        // The PrintWriter is never closed, so the caller's stream stays open.
        print(new PrintWriter(stream));
    }

    /**
     * Full set of version information for msg, the JMS client and other relevant packages.
     */
    public static void print(PrintWriter writer)
    {
        writer.println("IFDS Messaging" + " = " + Version.getVersion() );
        // Only this entry reads a field, fVersion, instead of calling a method.
        printVersionForField(writer, "Xerces 1", "org.apache.xerces.framework.Version", "fVersion" );
        printVersionForMethod(writer, "Xerces 2", "org.apache.xerces.impl.Version", "getVersion" );
        printVersionForMethod(writer, "Xalan", "org.apache.xalan.Version", "getVersion" );
        printVersionForMethod(writer, "Saxon", "com.icl.saxon.Version", "getVersion" );
        printVersionForMethod(writer, "Sonic Client", "progress.message.zclient.Version", "getReleaseName" );
        printVersionForMethod(writer, "Sonic XQ", "com.sonicsw.xqimpl.Version", "getVersion" );
        writer.flush();
    }

    private static void printVersionForMethod( PrintWriter writer,
            String libName, String className, String methodName )
    {
        // Any Exception, such as a missing class or a ClassCastException from a non-String value,
        // becomes a "not installed" line; Errors are not caught.
        try
        {
            writer.println(libName + " = " + versionForMethod( className, methodName ) + " (" + className + "." + methodName +"())");
        }
        catch( Exception e )
        {
            writer.println(libName + " - not installed. (" + className + "." + methodName +"())");
        }
    }

    private static void printVersionForField( PrintWriter writer,
            String libName, String className, String fieldName )
    {
        try
        {
            writer.println(libName + " = " + versionForField( className, fieldName ) + " (" + className + "." + fieldName +")");
        }
        catch( Exception e )
        {
            writer.println(libName + " - not installed. (" + className + "." + fieldName +")");
        }
    }

    private static String versionForField( String className, String fieldName )
            throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, InstantiationException
    {
        Class clas = Class.forName( className );
        Field field = clas.getDeclaredField( fieldName );
        // Static fields are read with a null target; otherwise an instance is built through a
        // public no-argument constructor, which must exist.
        if( Modifier.isStatic( field.getModifiers() ))
        {
            return (String) field.get( null );
        }
        else
        {
            return (String) field.get( clas.getConstructor( new Class[]{} ).newInstance( new Object[]{} ) );
        }
    }

    private static String versionForMethod( String className, String methodName )
            throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, InstantiationException
    {
        Class clas = Class.forName( className );
        // getDeclaredMethod sees only methods declared on this class, not inherited ones, and a
        // non-public one makes invoke throw IllegalAccessException.
        Method method = clas.getDeclaredMethod( methodName, new Class[]{} );
        if( Modifier.isStatic( method.getModifiers() ))
        {
            return (String) method.invoke( null, new Object[]{} );
        }
        else
        {
            return (String) method.invoke( clas.getConstructor( new Class[]{} ).newInstance( new Object[]{} ), new Object[]{} );
        }
    }


    /**
     * Running the class directly prints the report to standard output.
     */
    public static void main( String[] args )
    {
        print(System.out);
    }


}
