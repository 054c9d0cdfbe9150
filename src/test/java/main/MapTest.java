package main;

import org.junit.Test;

public class MapTest {
    static void dump() {
        unnamed.FormPage t = Phone.top();
        System.out.println("STATE " + GameScreen.screenState + " top " + (t == null ? null : Phone.get(t, "name") + " / " + t.title));
    }
    @Test
    public void explore() throws Exception {
        String[] props = Phone.servers();
        String url = props[0].substring("passport-url: ".length());
        new java.net.URL(url + "/passport/register?passport=tester&password=pw").openStream().close();
        GameScreen game = Phone.start(props);
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        unnamed.FormPage logon = Phone.waitForForm("name", "logon");
        ((unnamed.ItalicElement) logon.findByName("name")).setValue("tester");
        ((unnamed.ItalicElement) logon.findByName("password")).setValue("pw");
        game.onCommand(null, "g:logon:tester:pw");
        for (int i = 0; i < 10; i++) { dump(); Thread.sleep(500); }
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "svr");
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "role");
        game.onCommand(null, "r:1000002:name=hero:job=0");
        Thread.sleep(1500);
        dump();
        Phone.press(Phone.FIRE);
        Phone.waitFor("map", () -> GameScreen.screenState == 4, 10000);
        Thread.sleep(2000);
        unnamed.Hero h = unnamed.Hero.getInstance();
        System.out.println("HERO " + h.x + "," + h.y + " tile " + h.tileY + "," + h.tileX + " map " + unnamed.TileMap.mapWidth + "x" + unnamed.TileMap.mapHeight);
        System.out.println("SCREEN " + unnamed.BaseCanvas.screenWidth + "x" + unnamed.BaseCanvas.screenHeight + " view " + unnamed.TileMap.viewWidth + "x" + unnamed.TileMap.viewHeight);
        for (int[] t : new int[][] {{12, 5}, {10, 10}, {14, 14}, {17, 17}, {20, 20}}) {
            int sx = unnamed.TileMap.tileToScreenX(t[0], t[1]) - unnamed.TileMap.cameraX, sy = unnamed.TileMap.tileToScreenY(t[0], t[1]) - unnamed.TileMap.cameraY;
            org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
            System.out.println("TAP " + t[0] + "," + t[1] + " at " + sx + "," + sy);
            d.pointerPressed(sx, sy); Thread.sleep(50); d.pointerReleased(sx, sy);
            for (int i = 0; i < 8; i++) {
                Thread.sleep(500);
                System.out.println("HERO " + h.x + "," + h.y + " tile " + h.tileY + "," + h.tileX + " anchor " + h.anchorY + "," + h.anchorX + " " + unnamed.TileMap.currentLevelTitle + " " + GameScreen.screenState);
            }
        }
    }
}
