package app.filebrowser;

import javax.microedition.io.file.FileConnection;

// ═══════════════════════════════════════════════════════════════════════════
//  FILE INFO SCREEN
// ═══════════════════════════════════════════════════════════════════════════

/**
 * <h2>FileInfoScreen — File Properties and Metadata Viewer</h2>
 *
 * <p>Displays filesystem attributes and format-specific metadata
 * (MP3 ID3v1 tags, ZIP archive comments) for the currently selected
 * file.</p>
 *
 * <h3>Form Items (from top to bottom)</h3>
 * <ol>
 *   <li><b>Path</b> — the entry path.</li>
 *   <li><b>File name</b> — the current file name.</li>
 *   <li><b>Hidden</b> — checkbox reflecting the file's hidden attribute.</li>
 *   <li><b>Read-only</b> — checkbox reflecting the write-protection state.</li>
 *   <li><b>MP3</b> — original/copyright flags and ID3v1 title, artist
 *       and album; <b>ZIP</b> — the archive comment.</li>
 *   <li><b>Header</b> — the first four bytes of the file as text.</li>
 * </ol>
 */
public final class FileInfoScreen extends BaseScreen {

    /**
     * The file connection of the inspected file, or {@code null} if the
     * current entry has none.
     */
    private FileConnection connection = null;

    /**
     * Parsed ZIP record, or {@code null} if the file is not a ZIP
     * archive. Read during construction when the filename ends with
     * {@code zip}.
     *
     * @see ZipEndRecord
     */
    private ZipEndRecord zipReader;

    /**
     * The stream that provides random access to the file bytes.
     */
    private SeekableInputStream stream;

    /**
     * The form that renders and manages all displayed property items.
     */
    private ItemForm props;

    /**
     * Constructs a new File Info screen and fills the form.
     *
     * @param screen the main screen hosting this screen
     * @param input  a seekable stream providing the file bytes
     */
    public FileInfoScreen(MainScreen screen, SeekableInputStream input) {
        super(screen);
        try {
            this.stream = input;
            this.props = new ItemForm(this.app);
            // app.transfer is dereferenced here before the null check below, so a null transfer ends
            // construction through the outer catch.
            this.props.addItem(0, 5, false, 0, 0, 0, "Путь", this.app.transfer.entryName).stage = 0;
            this.props.addItem(0, 5, false, 0, 0, 0, "Имя файла", this.app.fileName);
            if (this.app.transfer != null) {
                this.connection = this.app.transfer.connection;
            }
            // Creating form items
            this.props.addItem(0, 1, this.connection.isHidden(), 0, 0, 0, "Скрытый", null);
            this.props.addItem(0, 1, !this.connection.canWrite(), 0, 0, 0, "Только для чтения", null);
            byte[] buffer = new byte[10];
            byte[] fileHeader = new byte[4];
            // Read several first bytes
            this.stream.read(buffer);
            // Keep the first four bytes for the header item
            System.arraycopy(buffer, 0, fileHeader, 0, 4);
            if (this.app.fileName.endsWith("mp3")) {
                // "ID3": skip a leading ID3v2 tag and read the bytes after it
                if ((buffer[0] == 0x49) & (buffer[1] == 0x44) & (buffer[2] == 0x33)) {
                    // Tag size: four 7-bit bytes, most significant first, plus the 10-byte header
                    int metadataSize = 10
                            + (((buffer[9] & 0xFF))
                            + ((buffer[8] & 0xFF) << 7)
                            + ((buffer[7] & 0xFF) << 14)
                            + ((buffer[6] & 0xFF) << 21));
                    // Skip metadataSize
                    this.stream.skip(metadataSize - 10);
                    this.stream.read(buffer);
                }
                if ((buffer[0] & 0xFF) == 0xFF) {
                    // Original and copyright flags from the fourth byte of the frame header
                    this.props.addItem(0, 1, (buffer[3] >> 2 & 1) == 1, 0, 0, 0, "Original: ", null).stage = 0;
                    this.props.addItem(0, 1, (buffer[3] >> 3 & 1) == 1, 0, 0, 0, "Copyrighted: ", null).stage = 0;
                }
                // ID3v1 tag in the last 128 bytes
                byte[] metadata = new byte[128];
                // Seeks absolutely to the last 128 bytes, where an ID3v1 tag sits.
                this.stream.seek(this.stream.size() - 128);
                this.stream.read(metadata);
                // 'TAG' header
                if (metadata[0] == 0x54 && metadata[1] == 0x41 && metadata[2] == 0x47) {
                    final String[] data = new String[3];
                    // ID3v1 fields are fixed at 30 bytes: title 3..32, artist 33..62, album
                    // 63..92.
                    final String title = new String(metadata, 3, 30, "ISO-8859-1").trim();
                    data[0] = title.length() > 0 ? title : null;
                    final String artist = new String(metadata, 33, 30, "ISO-8859-1").trim();
                    data[1] = artist.length() > 0 ? artist : null;
                    final String album = new String(metadata, 63, 30, "ISO-8859-1").trim();
                    data[2] = album.length() > 0 ? album : null;
                    if (data[0] != null) this.app.showMessage("Название: " + data[0]);
                    // An empty field shows as an empty row; the trimmed text is never null.
                    this.props.addItem(0, 5, false, 0, 0, 0, "Название: ", title).stage = 0;
                    if (data[1] != null) this.app.showMessage("Исполнитель: " + data[1]);
                    this.props.addItem(0, 5, false, 0, 0, 0, "Исполнитель: ", artist).stage = 0;
                    if (data[2] != null) this.app.showMessage("Альбом: " + data[2]);
                    this.props.addItem(0, 5, false, 0, 0, 0, "Альбом: ", album).stage = 0;
                }
            }
            // zip archive extract metadata
            else if (this.app.fileName.endsWith("zip")) {
                try {
                    this.zipReader = new ZipEndRecord(stream);
                    if (this.zipReader.comment != null) {
                        this.props.addItem(0, 5, false, 0, 0, 0, "Комментарий ZIP архива", this.zipReader.comment.trim());
                    }
                } catch (Exception e) {
                    MainScreen.showError(e);
                }
            }
            // The header item is always last, so its position in props.items shifts with the MP3
            // or ZIP items above it.
            this.props.addItem(0, 5, false, 0, 0, 0, "Header", new String(fileHeader, 0, 4, "windows-1251").trim()).stage = 0;
        } catch (Throwable e) {
            MainScreen.showError(e);
        }
    }

    /**
     * Renders the form and, on key code -6, writes the hidden and
     * read-only flags back to the file and stores the edited ZIP comment.
     */
    public final void paint() {
        this.props.render();
        try {
            if (keyCode == -6) {
                // items[2] and items[3] are the hidden and read-only checkboxes, since the path
                // and name items are always added first.
                this.connection.setHidden(this.props.items[2].checked);
                this.connection.setWritable(!this.props.items[3].checked);
                // Grab zip file comment
                String text = ((TextField) this.props.items[4]).text.toString();
                if (this.zipReader != null && this.zipReader.commentLengthOffset > 0) try {
                    // Writes the 2-byte little-endian length of the UTF-8 text, then the text
                    // right after it.
                    byte[] comment = text.getBytes("utf-8");
                    this.zipReader.stream.write(new byte[]{(byte) comment.length, (byte) (comment.length >> 8)}, this.zipReader.commentLengthOffset);
                    this.zipReader.stream.write(comment, this.zipReader.commentLengthOffset + 2);
                } catch (Exception e) {
                    Palette.notifier.show("\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0420\u0457\u0421\u0402\u0420\u0451 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451");
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
