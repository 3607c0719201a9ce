package net.beltaza.auction;

import org.bukkit.inventory.ItemStack;

/**
 * Ein abgeschlossener Handel, wie er in der Historie steht.
 */
public record Transaction(
        ItemStack item,
        double price,
        String seller,
        String buyer,
        long soldAt) {}
