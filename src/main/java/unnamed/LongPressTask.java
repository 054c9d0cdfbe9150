package unnamed;

class LongPressTask extends Thread {
    private final LongPressCanvas canvas;
    
    LongPressTask(LongPressCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void run() {
        try {
            // If keyReleased interrupts within one second, the catch prints instead of the
            // long-press message. A long press leaves the key tester for the settings form.
            Thread.sleep(1000L); // 设置1秒为长按检测时间
            System.out.println("长按");
            SettingsStore.display.setCurrent(SettingsForm.previousDisplayable);
        } catch (InterruptedException e) {
            System.out.println("中断");
        }
    }
}
