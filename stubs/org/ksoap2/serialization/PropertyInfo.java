// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.serialization;

/** Name, namespace and type of one property, filled by KvmSerializable.getPropertyInfo. */
public class PropertyInfo
{
    public static final Class STRING_CLASS = String.class;
    public static final Class OBJECT_CLASS = Object.class;

    public String name;
    public String namespace;
    public Object type = OBJECT_CLASS;
}
