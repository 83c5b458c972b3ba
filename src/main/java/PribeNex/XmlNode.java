/*
 * Item list that also carries a public name and an attribute table.
 */
package PribeNex;

public final class XmlNode extends ItemList
{
    public String name;
    public AttributeTable attributes;
}
