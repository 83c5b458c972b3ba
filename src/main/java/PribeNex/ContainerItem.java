package PribeNex;

/**
 * Item list with no behavior of its own; holds the trimmed text found between tags.
 */
public final class ContainerItem extends ItemList {
    String text;
}
