/*
 * Settings tab: six bytes from session record 1, or defaults when shorter, are applied to static
 * flags and shown as three checkboxes and three value items. Each paint renders the form, rebuilds
 * the bytes from it and, on any difference from the stored ones, applies them, stores them as
 * record 1 and calls markReady.
 */
package app.filebrowser;

// -----------------------------------------------------------------------------
// Вкладка настроек. Хранятся в записи 1: уведомления, обмен клавиш, подсветка,
// затемнение, размер шрифта, режим чтения ZIP
// -----------------------------------------------------------------------------
public final class SettingsScreen extends BaseScreen {
   private ItemForm form;
   private byte[] stored;

   public SettingsScreen() {
      super(new MainScreen());
      // Kind 20 makes MainScreen.draw paint this form instead of a list.
      app.kind = 20;
      app.fileName = "Настройки";
      app.contextMenu.setRightKey(1, "Закрыть");
      stored = MainMidlet.session.records[1];
      // A shorter record, such as an empty one, gets defaults with only notifications on.
      if (stored.length < 6) stored = new byte[] {1, 0, 0, 0, 0, 0};
      apply(stored);
      form = new ItemForm(app);
      form.addItem(0, 1, Notifier.enabled, 0, 0, 0, "Уведомления", null);
      form.addItem(0, 1, swapKeys, 0, 0, 0, "Стрелки вместо цифр", null);
      form.addItem(0, 1, backlight, 0, 0, 0, "Подсветка", null);
      form.addItem(0, 2, false, 0, stored[3], 10, "Затемнение", null);
      form.addItem(0, 2, false, 0, fontIndex, 2, "Размер шрифта", null);
      form.addItem(0, 2, false, 0, ZipLoader.mode, 3, "Режим чтения ZIP", null);
   }

   private static void apply(byte[] values) {
      Notifier.enabled = values[0] != 0;
      swapKeys = values[1] != 0;
      backlight = values[2] != 0;
      // Byte 3 holds dimming in tens: 5 gives 50.
      dimming = values[3] * 10;
      fontIndex = values[4];
      ZipLoader.mode = values[5];
   }

   // кадр вкладки: форма, затем применение и запись изменений
   final void paint() {
      form.render();
      FileCommand[] items = form.items;
      byte[] values = {(byte) (items[0].checked ? 1 : 0), (byte) (items[1].checked ? 1 : 0),
            (byte) (items[2].checked ? 1 : 0), items[3].value, items[4].value, items[5].value};
      for (int i = 0; i < values.length; i++) {
         // One differing byte is enough: all six are applied and stored together and the scan
         // stops.
         if (values[i] != stored[i]) {
            apply(stored = values);
            MainMidlet.session.records[1] = values;
            MainMidlet.session.markReady();
            return;
         }
      }
   }
}
