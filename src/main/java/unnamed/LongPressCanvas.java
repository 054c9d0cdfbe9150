package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LongPressCanvas extends Canvas {
    
    /**
     * The code of the last key pressed, the value the settings form's start-key field takes. It
     * starts at a value no key uses, so the first paint shows that no key has been pressed yet.
     */
    private int lastAction = -10000; // 保存最后一次按键的键值
    private Thread longPressThread;
    
    protected void paint(Graphics g) {
        // 绘制背景
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // 绘制文本
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(lastAction), 10, 10, 
            Graphics.LEFT | Graphics.TOP);
    }
    
    protected void keyPressed(int keyCode) {
        lastAction = keyCode;
        repaint();
        
        // 如果是* key，启动长按检测线程
        if (keyCode == KEY_STAR) {
            // Every star press starts a new thread. Only the latest one is kept, so a release
            // interrupts only that one.
            longPressThread = new LongPressTask(this);
            longPressThread.start();
        }
    }
    
    protected void keyReleased(int keyCode) {
        if(keyCode == KEY_STAR) {
            if(longPressThread != null) {
                longPressThread.interrupt();
            }
        }
    }
}
