/*
 * Exercises the packaged plugin jar on a mocked Bukkit server that is set up once for the whole
 * class, then driven by dispatched commands and interact events on mocked players. The player
 * helper fixes a player's name, level and inventory, store runs the xp command and captures the
 * item added to that inventory, and use fires a right-click with that item in hand. All tests
 * share the same static command map, manager and enabled plugin.
 */
package fr.quaratro.imknoz;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.block.BlockFace;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.Event.Result;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.*;
import org.mockito.ArgumentCaptor;

public class XpStackerTest {

    static SimpleCommandMap commands;
    static SimplePluginManager manager;
    static Plugin plugin;

    @BeforeClass
    public static void loadPlugin() throws Exception {
        Server server = mock(Server.class);
        // Logging and item meta on ItemStack both reach the server through these stubs, so they
        // must exist before the plugin loads or any bottle is built.
        when(server.getLogger()).thenReturn(Logger.getGlobal());
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        Bukkit.setServer(server);
        commands = new SimpleCommandMap(server);
        manager = new SimplePluginManager(server, commands);
        // Makes Bukkit.getPluginManager() return the same manager that events are fired through.
        when(server.getPluginManager()).thenReturn(manager);
        manager.registerInterface(JavaPluginLoader.class);
        // Loads from the built jar under target, so the project must be packaged before these
        // tests run.
        plugin = manager.loadPlugin(new File("target/XpStacker-1.0.jar"));
        manager.enablePlugin(plugin);
    }

    Player player(int levels) {
        Player player = mock(Player.class);
        when(player.getName()).thenReturn("Steve");
        when(player.getLevel()).thenReturn(levels);
        // One inventory mock per player is returned on every call, so later
        // verify(player.getInventory()) checks the same object.
        when(player.getInventory()).thenReturn(mock(PlayerInventory.class));
        return player;
    }

    ItemStack store(Player player) {
        commands.dispatch(player, "xp");
        ArgumentCaptor<ItemStack> bottle = ArgumentCaptor.forClass(ItemStack.class);
        // Fails unless addItem was called exactly once; the captured argument is the produced
        // bottle.
        verify(player.getInventory()).addItem(bottle.capture());
        return bottle.getValue();
    }

    boolean use(Player player, ItemStack hand) {
        when(player.getItemInHand()).thenReturn(hand);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand, null, BlockFace.SELF);
        manager.callEvent(event);
        // True when a listener set the item-use result to DENY, meaning the click was consumed.
        return event.useItemInHand() == Result.DENY;
    }

    @Test
    public void enableRegistersTheListener() {
        // Assumes the plugin's listener is the first one registered for this event.
        assertSame(plugin, PlayerInteractEvent.getHandlerList().getRegisteredListeners()[0].getPlugin());
    }

    @Test
    public void xpStoresAllLevelsInABottle() {
        Player player = player(5);
        List<String> lore = store(player).getItemMeta().getLore();
        // Lore index 1 carries the owner's name and index 4 the stored level count.
        assertEquals("§7§o Steve", lore.get(1));
        assertEquals("§7§o 5 niveaux stockés", lore.get(4));
        verify(player).setLevel(0);
        verify(player).setExp(0);
        verify(player).sendMessage(contains("Vous avez stocké 5 levels"));
    }

    @Test
    public void xpWithoutLevelsRefuses() {
        Player player = player(0);
        commands.dispatch(player, "xp");
        verify(player).sendMessage(contains("Vous n'avez pas de levels à stocker"));
        verify(player.getInventory(), never()).addItem(any());
    }

    @Test
    public void usingABottleGivesItsLevelsBackOneBottleAtATime() {
        ItemStack bottles = store(player(5));
        // Two bottles of 5 levels in one stack: the first use takes the player from 3 to 8 and
        // leaves 1 bottle, and the second use empties the hand.
        bottles.setAmount(2);
        Player player = player(3);
        assertTrue(use(player, bottles));
        verify(player).setLevel(8);
        verify(player).sendMessage(contains("Vous avez reçu 5 levels"));
        verify(player).playSound(any(), eq(Sound.LEVEL_UP), eq(1f), eq(1f));
        assertEquals(1, bottles.getAmount());
        use(player, bottles);
        verify(player).setItemInHand(null);
    }

    @Test
    public void bottleWithShortLoreIsCancelledAndGivesNothing() {
        ItemStack bottle = store(player(5));
        ItemMeta meta = bottle.getItemMeta();
        // Keeping only four lore lines removes index 4, so the click is still denied but no level
        // is set.
        meta.setLore(meta.getLore().subList(0, 4));
        bottle.setItemMeta(meta);
        Player player = player(3);
        assertTrue(use(player, bottle));
        verify(player, never()).setLevel(anyInt());
    }
}
