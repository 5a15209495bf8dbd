/*
 * Turns a queue ticket (header, call number, footer and optional logo) into one ESC/POS byte
 * stream and delivers it to a printer over Bluetooth, a TCP socket, a serial port or USB.
 * buildTicket reads the Settings flags to choose the output style: plain CP850 text, graphics
 * rasterized by toEscPosColumns or BitmapEncoder, or a compatibility layout that sends only text
 * plus a drawing of the number made of "$" characters. sendToPrinter takes a finished byte array
 * and routes it by the connection type in Settings. checkPrinterConnection reports through a
 * callback whether that link is usable, reconnecting or asking for permission on the way. Errors
 * along these paths are printed or logged rather than thrown.
 */
package ar.com.soltator.ezturnscast.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Pair;

import app.printing.BitmapEncoder;
import app.printing.BluetoothHelper;
import app.printing.Callback;
import app.printing.SerialPrinterHelper;
import helpers.UsbDeviceScanner;

import markers.AppDialogMarker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class EscPosTicketPrinter implements AppDialogMarker {

    /**
     * Printable widths in dots, indexed by the paper width setting: index 0 gives 384 and index 1
     * gives 576. Any other index throws ArrayIndexOutOfBoundsException in every method that reads
     * this array.
     */
    public static final int[] paperWidths = new int[]{384, 576};

    public static String escString = String.valueOf((char) 27);

    /**
     * Command prefixes. ESC (0x1B) starts most commands, FS (0x1C) the stored-image commands used
     * by toRasterImage and openCashDrawer, and GS (0x1D) the paper cut at the end of buildTicket.
     */
    public static byte escByte = (byte) 0x1B;
    public static byte fsByte  = (byte) 0x1C;
    public static byte gsByte  = (byte) 0x1D;

    /**
     * Prints the buffered line and advances the paper by the current line spacing, which
     * toEscPosColumns sets to 24 dots while it sends image bands.
     */
    public static byte lfByte = (byte) 0x0A;
    public static String newline = String.valueOf((char) lfByte);


    /**
     * Encoding used by buildTicket for every text string, including the "$" drawing.
     * String.getBytes replaces characters that CP850 cannot represent.
     */
    private static String charset = "CP850";


    /**
     * Only starts the connection attempt; callers then wait one second and check isConnected
     * instead of relying on this call.
     */
    private static void connectBluetooth(String printerMAC) {
        BluetoothHelper.getInstance().connect(printerMAC);
    }

    /**
     * Draws the call number with the asset font at 16 px into a bitmap sized by
     * AppUtils.measureText, then turns each pixel into a character, one text line per pixel row.
     * This lets a printer that only handles text still show a large number built from "$" signs.
     */
    private static String textToBitmapString(String callNumber, Activity activity) {

        StringBuilder text = new StringBuilder();

        Typeface font1 = Typeface.createFromAsset(activity.getAssets(), "fonts/fsex300.ttf");
        Typeface font2 = Typeface.create(font1, Typeface.NORMAL);

        float fontSize = 16;

        int[] imgDimen = AppUtils.measureText(callNumber, font2, fontSize);

        int width = imgDimen[0];
        int height = imgDimen[1];


        // A new ARGB_8888 bitmap starts fully transparent, with every pixel 0, so after drawing,
        // any non-zero pixel is one the text touched.
        Bitmap bi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);


        Paint p = new Paint();

        p.setTypeface(font2);
        p.setTextSize(fontSize);
        p.setColor(Color.BLACK);
        // With anti-aliasing off, edge pixels are either drawn or untouched, so no faint partial
        // pixels turn into extra "$" marks.
        p.setAntiAlias(false);

        Canvas canvas = new Canvas(bi);

        // The y argument is the text baseline, placed on the bottom edge of the bitmap.
        canvas.drawText(callNumber, 0, height, p);


        // Cada pixel dibujado se convierte en "$", el resto en espacio
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {

                int color = bi.getPixel(w, h);
                // Compares the whole ARGB value, so any drawn colour counts, not only black.
                boolean keep = color != 0;

                text.append(keep ? "$" : " ");
            }
            // One line per pixel row: a number measured at 40×16 yields 16 lines of 40 characters
            // each.
            text.append(newline);
        }

        return text.toString();

    }


    /**
     * Converts a bitmap into 24-dot column graphics. The image is cut into bands 24 pixels high,
     * and each band is sent as one ESC * command followed by LF. Each band is centered by
     * prefixing blank columns and trimmed after its rightmost column that has ink. sizeInPx is an
     * index into paperWidths, not a pixel count.
     */
    public static byte[] toEscPosColumns(Bitmap src, int sizeInPx) {

        ByteArrayOutputStream escPosBuffer = new ByteArrayOutputStream();

        int printerWidth = paperWidths[sizeInPx];

        // Leaves a 10-dot margin. Images wider than 374 dots (index 0) or 566 dots (index 1) are
        // scaled down with the aspect ratio kept, so an 800×400 logo on 384-dot paper becomes
        // 374×187. Narrower images are not enlarged.
        int imgWidth = printerWidth - 10;

        if (src.getWidth() > imgWidth) {
            src = AppUtils.scaleBitmap(src, imgWidth, imgWidth * src.getHeight() / src.getWidth());
        }

        try {

            // 1. INICIALIZAR Y CONFIGURAR INTERLINEADO
            // Inicializar impresora: ESC @
            escPosBuffer.write(new byte[]{escByte, 64});



            // Configurar interlineado mínimo (24 puntos) para que las columnas encajen
            // Comando: ESC 3 n
            escPosBuffer.write(new byte[]{escByte, 51, 24});

            int w = src.getWidth();
            int h = src.getHeight();

            // 2. CALCULAR PADDING (CENTRADO)
            // Calculamos el espacio blanco a la izquierda en puntos (píxeles)
            int paddingPixels = (printerWidth - w) / 2;
            // Cada bloque vertical del modo columna son 3 bytes (24 bits)
            int paddingBytesPerColumn = 3;
            // One blank column takes 3 bytes in 24-dot mode, so the left margin is paddingPixels×3
            // zero bytes. A 374-wide image on 384-dot paper gets 5 columns, or 15 bytes.
            byte[] paddingSegment = new byte[paddingPixels * paddingBytesPerColumn];
            Arrays.fill(paddingSegment, (byte) 0); // Rellenar con píxeles apagados (blanco)


            // Iterar cada bloque vertical de 24 píxeles
            for (int y = 0; y < h; y += 24) {

                // Usamos ByteArrayOutputStream para construir la línea con padding
                ByteArrayOutputStream rowDataStream = new ByteArrayOutputStream();

                // Index, counted along the padded row, of the rightmost column that will be sent;
                // -1 means there is nothing to send.
                int lastCheckpoint = -1;

                if (paddingPixels > 0) {
                    rowDataStream.write(paddingSegment);
                    // With padding, even a band without ink keeps its margin columns, so it is
                    // sent as a graphics command of padding width rather than as a bare LF.
                    lastCheckpoint = paddingPixels - 1; // Inicializar con padding para finalize correctamente
                }

                // Recorrer el ANCHO de la imagen (Las columnas van horizontalmente)
                for (int x = 0; x < w; x++) {

                    boolean hasBits = false;

                    // Cada columna se forma con 3 bytes (24 bits) de alto
                    for (int k = 0; k < 3; k++) {
                        byte slice = 0;
                        // Procesar 8 bits verticales para el byte k
                        for (int b = 0; b < 8; b++) {
                            // Because y is always a multiple of 24, ny works out to y + 8k + b,
                            // the row for bit b of byte k. Rows past the bottom stay 0: a 187-row
                            // image gives a last band of rows 168 to 191, with rows 187 to 191
                            // blank.
                            int ny = y / 8 + k;
                            ny = ny * 8 + b;
                            if (ny < h) {
                                // Color.red == 0 significa pixel negro -> bit prendido (imprime)
                                boolean keep = android.graphics.Color.red(src.getPixel(x, ny)) == 0;
                                if (keep) {
                                    // El bit más significativo (MSB) es el punto superior
                                    slice |= (byte) (1 << (7 - b));
                                }
                            }
                        }
                        // Three bytes are written for every column, blank or not; blank trailing
                        // columns are cut off afterwards using lastCheckpoint.
                        rowDataStream.write(slice);
                        if (slice != 0) {
                            hasBits = true;
                        }
                    }

                    if (hasBits) {
                        // Stores the column's position after the left margin, so the cut below
                        // also counts the margin columns.
                        lastCheckpoint = x + paddingPixels;
                    }

                }

                rowDataStream.close();

                // Reached only when there is no padding and the band has no ink. A plain LF still
                // advances 24 dots, so later bands keep their place.
                if (lastCheckpoint == -1) {
                    escPosBuffer.write(lfByte);
                    continue;
                }

                // se restan al final ya que el indice se cuenta desde 0, pero aqui los tomamos desde 1 para que trunque
                int getLastCheckpoint = lastCheckpoint + 1;
                // Turns the zero-based index into a column count and keeps 3 bytes per column.
                // Rightmost ink at x=300 with 5 padding columns gives 306 columns and 918 bytes.
                byte[] dataBytes = rowDataStream.toByteArray();
                byte[] finalizedData = Arrays.copyOfRange(dataBytes, 0, getLastCheckpoint * 3);

                // nL;nH son 2 bytes que especifican el numero de columnas (uno es el n de bytes, el otro completa si los bits pasan el lmit de 255, en digital 256)
                byte nL = (byte) (getLastCheckpoint & 0xFF);
                // The column count is split into a low and a high byte: 306 gives nL=50 and nH=1.
                // The count never exceeds padding plus image width, which is at most 576, so nH
                // stays at 2 or below.
                byte nH = (byte) ((getLastCheckpoint >> 8) & 0xFF);

                // Enviar comando Bit Image Column Format (ESC * m nL nH data)
                // m=33 (0x21) -> Modo 24-dot double-density
                escPosBuffer.write(new byte[]{escByte, 42, 33, nL, nH});
                escPosBuffer.write(finalizedData);


                // El comando LF (0x0A) avanza el papel la altura de la línea configurada (24 dots).
                escPosBuffer.write(lfByte);

            }

            // 4. RESTAURAR INTERLINEADO
            // Restaurar interlineado (30 dots)
            escPosBuffer.write(new byte[]{escByte, 51, 30});
            // Line spacing goes back to 30 dots so that text printed after the image is not
            // squeezed together.
            escPosBuffer.close();
            return escPosBuffer.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when writing into the buffer threw IOException.
        return null;

    }

    /**
     * Encodes a bitmap as an FS q command, which stores it in the printer's non-volatile memory as
     * image number 1. The data goes column by column; each column is a run of vertical bytes with
     * the top pixel in the most significant bit. Scaling matches toEscPosColumns, but no centering
     * or trimming is done.
     */
    public static byte[] toRasterImage(Bitmap src, int sizeInPx) {

        int printerWidth = paperWidths[sizeInPx];

        int imgWidth = printerWidth - 10;

        if (src.getWidth() > imgWidth) {
            src = AppUtils.scaleBitmap(src, imgWidth, imgWidth * src.getHeight() / src.getWidth());
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int orgW = w;
        int orgH = h;

        byte[] imageArray = null;
        // Both dimensions are rounded up to multiples of 8 because the header counts them in 8-dot
        // units, so 374×187 becomes 376×192.
        int wFill = w % 8;
        int hFill = h % 8;
        if (wFill > 0) {
            wFill = 8 - wFill;
            w = wFill + w;
        }
        if (hFill > 0) {
            hFill = 8 - hFill;
            h = hFill + h;
        }
        try {
            // Ancho y alto se envían en bloques de 8 puntos
            byte[] wL = new byte[1];
            byte[] wH = new byte[1];
            byte[] hL = new byte[1];
            byte[] hH = new byte[1];
            // Sizes are given in 8-dot units, split into low and high bytes. A width of 376 gives
            // wL=47 and wH=0; a height of 192 gives hL=24 and hH=0.
            wL[0] = (byte) (w / 8 % 256);
            wH[0] = (byte) (w / 8 / 256 % 256);
            hL[0] = (byte) (h / 8 % 256);
            hH[0] = (byte) (h / 8 / 256 % 256);
            // FS q, then the count of images (1), then the four size bytes.
            byte[] prefixByte = {fsByte, 113, 1, wL[0], wH[0], hL[0], hH[0]};
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            baos1.write(prefixByte);
            // Loops over the padded size. The orgW/orgH check leaves the added columns and rows at
            // 0 (blank), so exactly w×h/8 data bytes follow the header.
            for (int i = 0; i < w; i++) {
                for (int k = 0; k < h; k += 8) {
                    int value = 0;
                    for (int b = 0; b < 8; b++) {
                        int y = k + b;
                        if (y < orgH && i < orgW) {
                            // Only the red channel is tested, so a pixel prints whenever its red
                            // is 0, whatever its green, blue or alpha.
                            int color = android.graphics.Color.red(src.getPixel(i, y));
                            boolean keep = color == 0;
                            if (keep) {
                                value |= 0x01 << (7 - b);
                            }
                        }
                    }
                    baos1.write(value);
                }
            }

            baos1.close();
            imageArray = baos1.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null only if a write threw IOException.
        return imageArray;

    }

    /**
     * Disconnects only when the global Settings exist and name Bluetooth (type 1); the settings
     * passed to sendToPrinter are not consulted here.
     */
    private static void disconnectBluetooth() {
        if (Settings.instance != null) {
            if (Settings.instance.getPrinterConnectionType() == 1) {
                BluetoothHelper.getInstance().disconnect();
            }
        }
    }

    /**
     * Assembles the ticket in this order: init, optional header logo, header, two LFs, call
     * number, two LFs, footer, optional footer logo, bottom feed and cut. The returned stream is
     * never null, but after an IOException it holds only what was written before the failure.
     * paperIndex from settings both indexes paperWidths and drives image scaling.
     */
    public static ByteArrayOutputStream buildTicket(String callNumber, String header, String footer, Settings settings, Activity activity) {

        // Protocol 3 gets a shorter init that leaves out ESC R and ESC t.
        boolean useSerialPort = settings.resolvePrinterProtocol() == 3;
        boolean useESCPos = settings.getPrintMode() == 1;

        byte[] initCommands = null;

        if (useSerialPort) {

            initCommands = new byte[]{
                    escByte, 0X40,   // init
                    escByte, 0X21,   // print mode normal
                    0X00,
                    escByte, 0X61,   // align center
                    0X01
            };

        } else {

            // ESC @ resets the printer, ESC R 0 and ESC t 0 pick international set 0 and code
            // table 0, ESC ! 0 selects normal text, and ESC a 1 centers.
            initCommands = new byte[]{
                    escByte, 0X40,    // init
                    escByte, 0X52,    // international character set
                    0X00,
                    escByte, 0X74,    // character code table
                    0X00,
                    escByte, 0X21,    // print mode normal
                    0X00,
                    escByte, 0X61,    // align center
                    0X01
            };

        }

        int logoPosition = settings.getPrinterLogoPosition(); // 0 = Header, 1 = Footer
        int logoMode = settings.getLogoPrintMode();           // 0 = Print Logo
        boolean inCompatibilityMode = settings.getPrinterInCompatibility();
        // The logo is read from ticket_logo.png in the app's private files directory. If the file
        // is missing or fails to decode, logoCommands stays null and both logo sections are
        // skipped.
        File logoFile = new File(activity.getFilesDir(), "ticket_logo.png");
        int paperIndex = settings.getPrinterPaperWidth();
        int printerWidth = paperWidths[paperIndex];

        byte[] logoCommands = null;

        if (logoFile.exists()) {

            Bitmap logoBitmap = AppUtils.loadBitmap(logoFile);

            if (logoBitmap != null) {

                // Print mode 1 rasterizes the logo as ESC * columns; any other value uses
                // BitmapEncoder.
                if (useESCPos) {
                    logoCommands = EscPosTicketPrinter.toEscPosColumns(logoBitmap, paperIndex);
                } else {
                    logoCommands = BitmapEncoder.encode(logoBitmap);
                }
            }
        }

        ByteArrayOutputStream stream = null;
        try {

            stream = new ByteArrayOutputStream();

            // Compatibility mode sends no setup commands here. Further down it also gets no logo,
            // no graphics, no enlarged number and no cut.
            if (!inCompatibilityMode) {
                stream.write(initCommands);
            }



            // 1. Encabezado de Logo (Header)
            if (logoCommands != null && logoPosition == 0 && !inCompatibilityMode) { // 0 = Header

                stream.write(EscPosTicketPrinter.lfByte);

                if (logoMode == 0) {          // 0 = Imprimir Logo
                    stream.write(logoCommands);
                    // toEscPosColumns starts its output with ESC @, which clears centering and the
                    // code table choice. That is why the init bytes are sent again after every
                    // image in this method.
                    stream.write(initCommands);
                } else if (logoMode == 1) {
                    // FS p prints the logo kept in the printer's memory, only when a logo file exists
                    // and loads, because this branch requires logoCommands to be non-null.
                    stream.write(EscPosTicketPrinter.openCashDrawer());
                }
            }

            // Encabezado de texto


            if (!inCompatibilityMode && settings.printGraphicHeaderFooter()) {
                // The header is rendered as a bitmap as wide as the paper at text size 14, then
                // sent through the same encoder choice as the logo.
                if (useESCPos) {
                    stream.write(EscPosTicketPrinter.toEscPosColumns(
                            AppUtils.renderTextBitmap(activity, header, printerWidth, 14),
                            paperIndex));
                } else {
                    stream.write(BitmapEncoder.encode(
                            AppUtils.renderTextBitmap(activity, header, printerWidth, 14)));
                }
                stream.write(initCommands);
            } else {
                // The plain header goes out as CP850 text with no LF of its own; the two LFs below
                // end its line.
                stream.write(header.getBytes(EscPosTicketPrinter.charset));
            }

            // cuerpo

            stream.write(EscPosTicketPrinter.lfByte);
            stream.write(EscPosTicketPrinter.lfByte);

            if (inCompatibilityMode) {

                // Compatibility body: each pixel row of the "$" drawing becomes one text line.
                stream.write(EscPosTicketPrinter.textToBitmapString(callNumber, activity).getBytes(EscPosTicketPrinter.charset));
                stream.write(EscPosTicketPrinter.lfByte);

            } else {
                if (settings.printGraphicCallNumber()) {
                    if (useESCPos) {
                        stream.write(EscPosTicketPrinter.toEscPosColumns(
                                AppUtils.renderCallNumberBitmap(callNumber),
                                paperIndex));
                    } else {
                        stream.write(BitmapEncoder.encode(
                                AppUtils.renderCallNumberBitmap(callNumber)));
                    }
                    stream.write(initCommands);
                } else {
                    // ESC ! 56 sets bits 3, 4 and 5: emphasized, double height and double width.
                    // ESC ! 0 afterwards returns to normal size before the footer.
                    stream.write(new byte[]{escByte, 33, 56});
                    stream.write(callNumber.getBytes(EscPosTicketPrinter.charset));
                    stream.write(new byte[]{escByte, 33, 0});
                }
            }


            stream.write(EscPosTicketPrinter.lfByte);
            stream.write(EscPosTicketPrinter.lfByte);


            if (!inCompatibilityMode && settings.printGraphicHeaderFooter()) {
                if (useESCPos) {
                    stream.write(EscPosTicketPrinter.toEscPosColumns(
                            AppUtils.renderTextBitmap(activity, footer, printerWidth, 14),
                            paperIndex));
                } else {
                    stream.write(BitmapEncoder.encode(
                            AppUtils.renderTextBitmap(activity, footer, printerWidth, 14)));
                }
                stream.write(initCommands);
            } else {
                stream.write(footer.getBytes(EscPosTicketPrinter.charset));
                stream.write(EscPosTicketPrinter.lfByte);
            }


            // 3. Pie de Logo (Footer)
            if (logoCommands != null && logoPosition == 1 && !inCompatibilityMode) { // 1 = Footer

                stream.write(EscPosTicketPrinter.lfByte);

                if (logoMode == 0) {          // 0 = Imprimir Logo
                    stream.write(logoCommands);
                    stream.write(initCommands);
                } else if (logoMode == 1) {
                    stream.write(EscPosTicketPrinter.openCashDrawer());
                }

            }

            // The bottom feed is two LFs plus two more per margin unit: a margin of 3 gives 8 LFs,
            // and zero or a negative value gives just 2.
            int bottomMargin = settings.getTicketBottomMargin();

            stream.write(EscPosTicketPrinter.lfByte);
            stream.write(EscPosTicketPrinter.lfByte);

            for (int i = 0; i < bottomMargin; i++) {
                stream.write(EscPosTicketPrinter.lfByte);
                stream.write(EscPosTicketPrinter.lfByte);
            }


            if (!inCompatibilityMode) {
                // GS V 0 makes a full cut; the LF after it is sent after the cut.
                stream.write(new byte[]{gsByte, 86, 0});
                stream.write(lfByte);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;

    }

    // el connectionType es el codigo de la configuracion de conexion siendo 1 bluetooth, 2 des de socket(IP), 3 serie, y 4 usb
    public static void checkPrinterConnection(Context context, Callback<Boolean> callback) {
        // Without a Settings instance the answer is false, and a connection type outside 1 to 4
        // never calls the callback. Bluetooth, available serial and permitted USB answer before
        // this method returns. Permission requests answer later through their own callbacks.
        if (Settings.instance != null) {
            int connectionType = Settings.instance.getPrinterConnectionType();
            switch (connectionType) {
                case 1: {


                    if (BluetoothHelper.getInstance() != null) {

                        if (BluetoothHelper.getInstance().isConnected()) {
                            callback.call(true);
                        } else {

                            String printerMAC = Settings.instance.getPrinterMAC();
                            EscPosTicketPrinter.connectBluetooth(printerMAC);

                            try {
                                // Blocks the calling thread for one second to give the connection
                                // time to come up, then answers with whatever isConnected reports.
                                Thread.sleep(1000);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            boolean bluetoothConnected = BluetoothHelper.getInstance().isConnected();
                            callback.call(bluetoothConnected);
                        }

                    } else {
                        callback.call(false);
                    }


                    break;
                }
                case 2: {

                    // From API level 24 only the host is checked, with a 3000 ms timeout. Older
                    // versions try the configured port with the same timeout.
                    if (Build.VERSION.SDK_INT >= 24) {
                        AppUtils.checkHostReachable(Settings.instance.getPrinterIPAddress(), 3000, callback);
                    } else {
                        AppUtils.checkSocketReachable(
                                Settings.instance.getPrinterIPAddress(),
                                Settings.instance.getPrinterPortNumber(),
                                3000,
                                callback);
                    }

                    break;
                }
                case 3: {

                    SerialPrinterHelper serialPrinterHelper = SerialPrinterHelper.getInstance();
                    // Any state other than 0 or 2 answers false.
                    int isPrinterAvailable = serialPrinterHelper.checkPermissionState(context);

                    // 0 = disponible, 2 = falta permiso
                    if (isPrinterAvailable == 0) {
                        callback.call(true);
                    } else if (isPrinterAvailable == 2) {

                        // The permission result is passed straight through, so a refused request
                        // answers false.
                        serialPrinterHelper.requestPermission(context, new Callback<Boolean>() {

                            @Override
                            public void call(Boolean result) {
                                callback.call(result);
                            }
                        });

                    } else {
                        callback.call(false);
                    }


                    break;
                }
                case 4: {

                    Pair<Integer, Integer> usb = Settings.instance.getPrinterUsbVidPid();
                    // The device is looked up by the vendor and product IDs stored in Settings; if
                    // it is not found, the answer is false.
                    UsbDevice usbDevice = UsbDeviceScanner.findDevice(usb.first, usb.second, context);


                    if (usbDevice != null) { // hay dispositivo

                        if (UsbDeviceScanner.hasPermission(usbDevice, context)) { // tengo permisos
                            callback.call(true);
                        } else { // no tengo permisos

                            IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");

                            // The receiver is registered and the callback set before
                            // requestPermission, so the user's answer can be routed back to this
                            // caller's callback.
                            context.registerReceiver(UsbDeviceScanner.permissionReceiver, intentFilter);
                            UsbDeviceScanner.setPermissionCallback(new Callback<Boolean>() {
                                @Override
                                public void call(Boolean result) {
                                    callback.call(result);
                                }
                            });
                            UsbDeviceScanner.requestPermission(usbDevice, context);


                        }

                    } else { // no hay dispositivo conectado
                        callback.call(false);
                    }


                    break;
                }
            }

        } else {

            callback.call(false);

        }
    }

    /**
     * Sends an already built ticket over the link chosen by settings. Failures are logged or
     * printed and never reported back, and a connection type outside 1 to 4 sends nothing.
     */
    public static void sendToPrinter(Context context, byte[] stream, Settings settings, boolean disconnectBTAFterPrint) {

        int connectionType = settings.getPrinterConnectionType();

        UserDataStore.logDebug("PRINTER_DEBUG", "BEGIN_PRINT - ConnType: " + connectionType);

        // el connectionType es el codigo de la configuracion de conexion siendo 1 bluetooth, 2 des de socket(IP), 3 serie, y 4 usb
        switch (connectionType) {
            case 1: {
                // va directo a la impresora usando bluetooth
                int writeResult = 1;
                try {
                    // writeResult starts at 1, so a thrown exception counts as a failure; only a
                    // result of 0 skips the retry.
                    writeResult = BluetoothHelper.getInstance().write(stream);
                } catch (Exception e) {
                    UserDataStore.logDebug("PRINTER_DEBUG", "(1) Bluetooth.ERROR_CANNOT_WRITE_TO_DEVICE");
                    e.printStackTrace();
                }


                // reintentar en caso de error
                if (writeResult != 0) {
                    UserDataStore.logDebug("PRINTER_DEBUG", "(1) Bluetooth.RETRY");

                    // The retry reconnects to the MAC from the global Settings, not from the
                    // settings argument, waits one second, then writes once more. The result of
                    // this second write is ignored.
                    String printerMAC = Settings.instance.getPrinterMAC();
                    EscPosTicketPrinter.connectBluetooth(printerMAC);

                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        UserDataStore.logDebug("PRINTER_DEBUG", "(1) Bluetooth.ERROR_SLEEP");
                        e.printStackTrace();
                    }

                    boolean bluetoothConnected = BluetoothHelper.getInstance().isConnected();

                    if (bluetoothConnected) {
                        try {
                            BluetoothHelper.getInstance().write(stream);
                        } catch (Exception e) {
                            UserDataStore.logDebug("PRINTER_DEBUG", "(2) Bluetooth.ERROR_CANNOT_WRITE_TO_DEVICE");
                            e.printStackTrace();
                        }
                    } else {
                        UserDataStore.logDebug("PRINTER_DEBUG", "(1) Bluetooth.ERROR_NOT_CONNECTED");
                    }

                }

                if (disconnectBTAFterPrint) {
                    disconnectBluetooth();
                }


                break;
            }
            case 2:
            {

                EscPosTicketPrinter.sendOverSocket(
                        stream,
                        settings.getPrinterIPAddress(),
                        settings.getPrinterPortNumber()
                );

                break;
            }
            case 3: {

                SerialPrinterHelper serialPrinterHelper = SerialPrinterHelper.getInstance();

                // Serial parameters are applied before every print, so changed settings take
                // effect on the next ticket.
                serialPrinterHelper.setBaudRate(context, settings.getPrinterSerialBauds());
                serialPrinterHelper.setDataBits(settings.getPrinterSerialBits());
                serialPrinterHelper.setParity(settings.getPrinterSerialParity());
                serialPrinterHelper.setStopBits(settings.getPrinterSerialStopBits());

                serialPrinterHelper.printBytes(context, stream);

                break;
            }
            case 4: {

                UsbDeviceScanner.write(context, settings.getPrinterUsbVidPid(), stream);

                break;
            }
        }

    }

    /**
     * Returns the four bytes FS, 112, 1, 0: FS p for stored image 1 in mode 0, normal size. That
     * is the slot an FS q command such as toRasterImage's output fills. Returns null only if the
     * write throws.
     */
    private static byte[] openCashDrawer() {

        ByteArrayOutputStream stream = null;
        byte[] returnData = null;

        try {
            stream = new ByteArrayOutputStream();

            stream.write(new byte[]{
                    EscPosTicketPrinter.fsByte,
                    112,
                    1,
                    0
            });

            stream.close();
            returnData = stream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }


        return returnData;

    }


    /**
     * Opens a blocking TCP connection, writes the whole buffer and closes it. Connection and write
     * errors are printed, not returned. The finally block closes the socket again, which has no
     * effect on a socket that is already closed.
     */
    private static void sendOverSocket(byte[] data, String ip, int port) {
        Socket socket = null;
        try {
            socket = new Socket(ip, port);
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
            socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
