package PribeNex;

public final class XmlNode extends ItemList
{
    public String text;
    public AttributeTable topic;
}
