/*
 * Bukkit plugin that turns a player's whole levels into an experience bottle item and gives them
 * back when the bottle is used. The "xp" command stores the levels in the bottle's lore, and the
 * interact listener reads that lore to restore them. The listener only runs once onEnable has
 * registered it.
 */
package fr.quaratro.imknoz;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class XpStacker extends JavaPlugin implements Listener {

    private String prefix = "§6[§eExoLevel§6] ";
    private String storedMessage = "§eVous avez stocké %level% levels";
    private String receivedMessage = "§eVous avez reçu %level% levels";
    private String noLevelsMessage = "§cVous n'avez pas de levels à stocker";

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Lore line index 4 holds the count as "§7§o 12 niveaux stockés", and the interact handler
     * parses it by position.
     */
    public ItemStack getBottle(String owner, int levels) {
        ItemStack is = new ItemStack(Material.EXP_BOTTLE);
        ItemMeta meta = is.getItemMeta();

        List<String> lores = new ArrayList<>();
        lores.add("§6* Propriétaire");
        lores.add("§7§o " + owner);
        lores.add("");
        lores.add("§6* Niveaux");
        lores.add("§7§o " + levels + " niveaux stockés");

        meta.setDisplayName(prefix + "§6Bouteille");
        meta.setLore(lores);

        is.setItemMeta(meta);
        return is;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player)sender;
            if (label.equalsIgnoreCase("xp")) {
                int levels = player.getLevel();
                if (levels > 0) {
                    player.sendMessage(prefix + storedMessage.replace("%level%", levels + ""));
                    ItemStack bottle = getBottle(player.getName(), levels);
                    // addItem returns the stacks that did not fit, and each one is dropped at the
                    // player's feet so the bottle is not lost when the inventory is full.
                    player.getInventory().addItem(bottle).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
                    player.setLevel(0);
                    // Progress toward the next level is cleared along with the levels, and only
                    // whole levels go into the bottle.
                    player.setExp(0);
                } else {
                    player.sendMessage(prefix + noLevelsMessage);
                }
            }
        }
        return false;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        if (player.getItemInHand() != null && player.getItemInHand().getType() == Material.EXP_BOTTLE && player.getItemInHand().hasItemMeta()) {
            // This runs before the lore check, so every bottle with item meta is kept from being
            // thrown, even one that redeems nothing.
            e.setCancelled(true);
            List<String> lores = player.getItemInHand().getItemMeta().getLore();
            // Only bottles built by getBottle carry the level count on the fifth lore line
            if (lores == null || lores.size() < 5) {
                return;
            }
            // With 12 stored, splitting on spaces gives "§7§o", "12", "niveaux", "stockés", and
            // index 1 gives 12.
            int toadd = Integer.parseInt(lores.get(4).split(" ")[1]);
            player.setLevel(player.getLevel() + toadd);
            player.sendMessage(prefix + receivedMessage.replace("%level%", toadd + ""));
            int amountInHand = player.getItemInHand().getAmount();
            // Only one bottle is used from a stack, and the slot is emptied when it was the last.
            if (amountInHand > 1) {
                player.getItemInHand().setAmount(amountInHand - 1);
            } else {
                player.setItemInHand(null);
            }
            player.playSound(player.getLocation(), Sound.LEVEL_UP, 1, 1);
        }
    }
}
