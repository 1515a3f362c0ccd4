package com.lorvibex.bdtc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.view.GameView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The cave rules through Logic as GameController drives it: a Logic on the app's controller, with
 * a BitmapCache and a Display built and loaded as the controller builds and loads its own, set up
 * as startGame does and stepped a frame at a time (doLogic, doDraw) as the controller thread does.
 * Test caves are cave records given through a pack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LogicTest {

    // cave record tiles: steel, space, dirt, boulder, diamond, Rockford, outbox, brick, amoeba,
    // bomb item, hammer item, rotation item
    private static final String TILES = "# .o*RXwaBHT";
    private static final int[] CODES = { Logic.STEEL_WALL, Logic.SPACE, Logic.DIRT, Logic.BOULDER, Logic.DIAMOND,
            Logic.ROCKFORD, Logic.OUTBOX, Logic.BRICK_WALL, Logic.AMOEBA, Logic.ITEM_BOMB, Logic.ITEM_HAMMER,
            Logic.ITEM_ROTATION };

    private GameHost host;
    private BDTC app;
    private GameController controller;
    private BitmapCache bitmaps;
    private Display sound;
    private Logic logic;

    @Before
    public void startApp() throws IOException {
        host = new GameHost();
        // not resumed, so the controller thread does not start: the test steps the frames itself
        host.controller = Robolectric.buildActivity(BDTC.class).create().start().postCreate(null).visible().windowFocusChanged(true);
        app = host.controller.get();
        controller = (GameController) ((GameView) app.findViewById(R.id.game)).getController();
        // what the controller's poster ticks load
        bitmaps = new BitmapCache(app.getResources(), controller);
        bitmaps.setScreenSize(GameHost.WIDTH, GameHost.HEIGHT);
        while (!bitmaps.isLoaded()) {
            bitmaps.loadNext();
        }
        sound = new Display(app, controller);
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /** A pack of the first pack's kind whose every cave is the given one (version 5 record). */
    private static ItemSource pack(int time, int diamonds, String... rows) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        for (String row : rows) {
            for (char tile : row.toCharArray()) {
                out.writeInt(CODES[TILES.indexOf(tile)]);
            }
        }
        for (int i = 0; i < 5; i++) {
            out.writeShort(time);
        }
        for (int i = 0; i < 5; i++) {
            out.writeShort(diamonds);
        }
        // diamond values 10 and 15, no magic wall time, the amoeba grows fast from the start
        out.writeShort(10);
        out.writeShort(15);
        out.writeInt(0);
        // initial fill, seeds, object fills and probabilities, variation seed
        out.write(new byte[4 + 5 + 16 + 4 + 1]);
        final byte[] cave = bytes.toByteArray();
        return (ItemSource) Proxy.newProxyInstance(ItemSource.class.getClassLoader(), new Class<?>[] { ItemSource.class },
                (proxy, method, args) -> "getCaveBytes".equals(method.getName()) ? cave : method.invoke(BDTC.bdme2Pack, args));
    }

    /** Starts cave caveNum of the pack as GameController.startGame does. */
    private void start(ItemSource pack, int caveNum) throws Exception {
        logic = new Logic(app, controller, app.getResources(), bitmaps, sound, pack);
        logic.setRootView(app.findViewById(R.id.game).getRootView());
        logic.setVibrator(BDTC.vibrator);
        logic.setDifficulty(0);
        logic.setGameMode(Options.getInstance().getGameMode());
        logic.setCaveNum(caveNum);
        logic.init(true);
        logic.restartCave();
        logic.setSubState(SubState.UNCOVER);
    }

    /** One game-thread frame: the tick's doLogic, then the draw. */
    private void frame() {
        logic.doLogic();
        logic.doDraw(new Canvas(Bitmap.createBitmap(GameHost.WIDTH, GameHost.HEIGHT, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    private boolean frames(BooleanSupplier until, int max) {
        for (int i = 0; i < max && !until.getAsBoolean(); i++) {
            frame();
        }
        return until.getAsBoolean();
    }

    private void play() {
        assertTrue("the cave comes to play", frames(() -> SubState.GAMEPLAY.equals(logic.getSubState()), 400));
    }

    /** A key pressed and released between two frames, then two cave steps' time. */
    private void key(Runnable down, Runnable up) {
        down.run();
        up.run();
        frames(8);
    }

    /** An item key (kick, hammer, bomb) held while a direction is tapped. */
    private void use(Runnable down, Runnable direction, Runnable up) {
        down.run();
        direction.run();
        up.run();
        frames(8);
    }

    /** Until the flying score of a collected diamond has reached the score. */
    private void scored(int score) {
        assertTrue(frames(() -> logic.getScore() == score, 20));
    }

    private void right() {
        key(logic::setKeyRight, logic::clearKeyRight);
    }

    private void left() {
        key(logic::setKeyLeft, logic::clearKeyLeft);
    }

    /** Opens the item wheel (explore mode), steps right through it and takes that item. */
    private void choose(int steps) {
        logic.setKeyPausePlay();
        frames(16);
        assertTrue(logic.isExploreCaveMode());
        for (int i = 0; i < steps; i++) {
            logic.setKeyRight();
            frame();
        }
        logic.setKeyCenter();
        frames(16);
    }

    private Object get(String name) {
        try {
            final Field field = Logic.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(logic);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int cell(int x, int y) {
        return ((byte[]) get("caveObjects"))[y * 40 + x];
    }

    private int count(int tile) {
        int count = 0;
        for (byte object : (byte[]) get("caveObjects")) {
            count += object == tile ? 1 : 0;
        }
        return count;
    }

    @Test
    public void caveLoadsFromPackAndRockfordMovesAndDigs() throws Exception {
        start(BDTC.bdme2Pack, 1);
        play();
        assertEquals(Logic.ROCKFORD, cell(1, 5));
        assertEquals(Logic.DIRT, cell(2, 5));
        right();
        assertEquals(Logic.SPACE, cell(1, 5));
        assertEquals(Logic.ROCKFORD, cell(2, 5));
    }

    @Test
    public void boulderFallsAndKillsRockfordWithAVibration() throws Exception {
        final String[] rows = new String[24];
        Arrays.fill(rows, "# #");
        rows[0] = rows[23] = "###";
        rows[1] = "#o#";
        rows[22] = "#R#";
        start(pack(100, 0, rows), 1);
        play();
        assertEquals(Logic.SPACE, cell(1, 1));
        assertEquals(0, shadowOf(BDTC.vibrator).getMilliseconds());
        assertTrue(frames(() -> cell(1, 22) != Logic.ROCKFORD, 200));
        assertFalse(logic.canControlRockford());
        assertEquals(200, shadowOf(BDTC.vibrator).getMilliseconds());
        assertTrue(frames(() -> SubState.COVER.equals(logic.getSubState()), 200));
        assertFalse(logic.isCaveCompleted());
    }

    @Test
    public void requiredDiamondsOpenTheOutboxWhichCompletesTheCaveWithTheScore() throws Exception {
        start(pack(50, 1, "######", "#*R X#", "#wwww#", "######"), 1);
        play();
        right();
        right();
        // the closed outbox stops him
        assertEquals(Logic.ROCKFORD, cell(3, 1));
        left();
        left();
        assertEquals(Logic.ROCKFORD, cell(1, 1));
        scored(10);
        right();
        right();
        right();
        assertTrue(logic.isCaveCompleted());
        assertEquals(10, logic.getScore());
        // the time left is counted into the score, then the next cave comes
        assertTrue(frames(() -> SubState.COVER.equals(logic.getSubState()), 400));
        assertTrue(logic.getScore() > 10);
        assertTrue(frames(() -> SubState.UNCOVER.equals(logic.getSubState()), 200));
        assertEquals(2, logic.getCaveNum());
    }

    @Test
    public void amoebaGrows() throws Exception {
        start(pack(100, 0, "############", "#R.........#", "#..........#", "#......a...#", "#..........#", "############"), 1);
        assertEquals(1, count(Logic.AMOEBA));
        play();
        frames(40);
        assertTrue(count(Logic.AMOEBA) > 1);
    }

    @Test
    public void pickedUpBombIsPlacedFallsAndExplodes() throws Exception {
        start(pack(100, 0, "######", "#RB  #", "#.. .#", "#.. .#", "#.. .#", "#..w.#", "######"), 1);
        play();
        right();
        assertEquals(Logic.ROCKFORD, cell(2, 1));
        use(logic::setKeyBomb, this::right, logic::clearKeyBomb);
        // it falls on the brick and blows it and the dirt beside away, not Rockford
        assertTrue(frames(() -> cell(3, 5) == Logic.SPACE && cell(2, 4) == Logic.SPACE, 200));
        assertEquals(Logic.ROCKFORD, cell(2, 1));
    }

    @Test
    public void timeRunningOutCostsALifeUntilTheGameIsOver() throws Exception {
        start(pack(3, 0, "#####", "#R..#", "#####"), 1);
        final List<Integer> lives = new ArrayList<>();
        while (!logic.isGameOver() && lives.size() < 4) {
            play();
            lives.add((Integer) get("numLives"));
            assertTrue(frames(() -> !SubState.GAMEPLAY.equals(logic.getSubState()), 400));
        }
        assertEquals(Arrays.asList(2, 1, 0), lives);
        assertTrue(frames(() -> null == logic.getSubState(), 200));
    }

    @Test
    public void kickSendsABoulderSlidingAndAPickedUpHammerSmashesOne() throws Exception {
        start(pack(100, 0, "###########", "#   oRHo  #", "###########"), 1);
        play();
        use(logic::setKeyKick, this::left, logic::clearKeyKick);
        assertTrue(frames(() -> cell(1, 1) == Logic.BOULDER, 40));
        assertEquals(Logic.SPACE, cell(4, 1));
        assertEquals(Logic.ROCKFORD, cell(5, 1));

        right();
        assertEquals(Logic.ROCKFORD, cell(6, 1));
        use(logic::setKeyHammer, this::right, logic::clearKeyHammer);
        assertTrue(frames(() -> cell(7, 1) == Logic.SPACE, 40));
        assertEquals(Logic.ROCKFORD, cell(6, 1));
    }

    @Test
    public void itemWheelPushGrabsRotationTurnsTheCaveSelfDestructEndsRockford() throws Exception {
        start(pack(500, 1, "######", "#TR* #", "######"), 1);
        play();
        left();
        right();
        assertEquals(Logic.ROCKFORD, cell(2, 1));

        // push: kick, then push
        choose(2);
        right();
        scored(10);
        assertEquals(Logic.SPACE, cell(3, 1));
        assertEquals(Logic.ROCKFORD, cell(2, 1));

        // rotation: kick, push, then the picked-up rotation; a turn to the right takes 1.5 s
        choose(3);
        right();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        frames(8);
        assertEquals(3, get("caveWidth"));
        assertEquals(6, get("caveHeight"));
        assertEquals(Logic.ROCKFORD, cell(1, 2));

        // self-destruct: kick, push, then the last slot (the rotation is used up)
        choose(3);
        assertTrue(frames(() -> cell(1, 2) != Logic.ROCKFORD, 100));
        assertFalse(logic.canControlRockford());
    }

    @Test
    public void exploreModeScrollsAndZoomsTheCave() throws Exception {
        start(BDTC.bdme2Pack, 1);
        play();
        final Rect pause = bitmaps.getMetrics().getPanelRect();
        assertTrue(logic.onTouch(pause.centerX(), pause.centerY(), MotionEvent.ACTION_DOWN));
        frames(16);
        assertTrue(logic.isExploreCaveMode());

        final int cameraX = logic.getCameraX();
        logic.scrollCave(100, 0);
        frames(4);
        assertEquals(cameraX + 100, logic.getCameraX());

        final int tile = logic.getScaledTileWidth();
        final Rect zoomIn = bitmaps.getMetrics().getZoomPlusButtonRect();
        final Rect zoomOut = bitmaps.getMetrics().getZoomMinusButtonRect();
        // both on the screen, zoom-in left of zoom-out
        assertTrue(zoomOut.toString(), new Rect(0, 0, GameHost.WIDTH, GameHost.HEIGHT).contains(zoomOut));
        assertTrue(zoomIn.right < zoomOut.left);
        assertTrue(logic.onTouch(zoomIn.centerX(), zoomIn.centerY(), MotionEvent.ACTION_DOWN));
        frames(4);
        logic.clearKeys(true);
        assertTrue(logic.getScaledTileWidth() > tile);

        assertTrue(logic.onTouch(pause.centerX(), pause.centerY(), MotionEvent.ACTION_DOWN));
        frames(12);
        assertFalse(logic.isExploreCaveMode());
        assertTrue(logic.canControlRockford());
    }
}
