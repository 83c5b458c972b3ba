package PribeNex;

/**
 * Item list with no behavior of its own.
 */
public final class ContainerItem extends ItemList {
}
