package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.CustomMessageDialog;
import ch.fendenix.tax.common.presentation.common.util.UserMessageHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility class für diverse Dialoge.
 */
public final class DialogUtil {

    /**
     * Button label keys; the clicked button index matches the array position, so YES, NO and
     * CANCEL must stay in the same order as these entries.
     */
    private static final String[] YES_NO_CANCEL_BUTTONS =       {
                                                                        "label.button.ja",
                                                                        "label.button.nein",
                                                                        "label.button.cancel" };

    private static final String  []YES_NO_BUTTONS                 = { "label.button.ja",
            "label.button.nein"                                      };

    private static final String  []CONFIRMATION_BUTTONS           = { "label.button.ok",
            "label.button.cancel"                                    };

    private static final String  []OK_BUTTON                      = { "label.button.ok"};

    public static final String   CENTER_POPUPS_PROPERTY           = "centerPopups";

    /**
     * Button index results returned by the dialogs, matching the positions in the button arrays.
     */
    public static final int YES                               = 0;

    public static final int NO                                = 1;

    public static final int CANCEL                            = 2;

    public static final String   TITLE_ERROR_KEY                    = "title.error";

    public static final String   TITLE_WARNING_KEY                  = "title.warning";

    public static final String   TITLE_QUESTION_KEY                 = "title.question";

    public static final String   TITLE_INFO_KEY                     = "title.info";

    public static final String   TITLE_CONFIRM_KEY                  = "title.confirm";

    /**
     * Dialog sizes in pixels used when popups are centred.
     */
    public static final int WINDOW_MSG_HEIGHT                 = 180;

    public static final int WINDOW_MSG_WIDTH                  = 600;

    public static final int WINDOW_FILE_WIDTH                 = 650;

    public static final int WINDOW_FILEOPEN_HEIGHT            = 300;

    /**
     * Private Constructor für Utility-Klasse.
     */
    private DialogUtil() {
        // nothing to do here
    }

    /**
     * Zeigt auf dem aktuellen Shell eine Fehlermeldung.
     *
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showErrorDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        showErrorDialog(null, messageKey, args);
    }

    /**
     * Zeigt auf dem aktuellen Shell eine Fehlermeldung.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showErrorDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        // With centred popups the fixed size 600x180 is passed to the dialog.
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            final Rectangle bounds = new Rectangle(0, 0,  WINDOW_MSG_WIDTH, WINDOW_MSG_HEIGHT);
            showMessageDialog(shell, MessageDialog.ERROR, TITLE_ERROR_KEY, null, OK_BUTTON, YES, messageKey, args, bounds);
        } else {
            showMessageDialog(shell, MessageDialog.ERROR, TITLE_ERROR_KEY, null, OK_BUTTON, YES, messageKey, args);
        }
    }

    /**
     * Zeigt eine Exception auf dem aktuellen Shell an. Die Exception muss nicht unbedingt ein {@link UserMessageHolder}
     * sein. Bestehen die ersten Parameter in der Meldung nicht, werden die mitgegebenen Fehlermeldungen verwendet.
     *
     * @param exception Optionale ursprüngliche Exception (kann auch Runtime sein), in welcher die Fehlermeldung
     *            bestimmt wird.Kann ein {@link UserMessageHolder} sein für genau definierte Fehlermeldungen.
     * @param defaultMessageKey not null, I18N-Key der standard Fehlermeldung keys die Keys der Nachrichten in den
     *            resources.Sie müssen komplett sein inkl. Komponent-Prefix.
     */
    public static void showErrorDialog(@Nullable final Throwable exception, @NonNull final String defaultMessageKey) {
        showErrorDialog(null, exception, defaultMessageKey);
    }

    /**
     * Zeigt eine Exception an. Die Exception muss nicht unbedingt ein UserMessageHolder sein. Bestehen die ersten
     * Parameter in der Meldung nicht, werden die mitgegebenen Fehlermeldungen verwendet.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param exception optional original exception, from which to take the messages from.May be a UserMessageHolder.
     * @param defaultMessageKey key of the message text in the resource bundles.As a default, the key is used as the
     *            string itself, if no resource is found.Note that this MUST NOT contain any user input!
     */
    public static void showErrorDialog(
    		@Nullable final Shell shell,
    		@Nullable final Throwable exception,
    		@NonNull final String defaultMessageKey) {
        // Fails early here, since the private overload only checks the key by assert.
        Objects.requireNonNull(defaultMessageKey, "Default message key cannot be null.");
        String titleKey = null;
        Object[] titleArgs = null;
        String messageKey = null;
        Object[] messageArgs = null;
        // Wenn ein UserMessageHolder mitgegeben wird, wird dessen Message verwendet
        if (exception instanceof UserMessageHolder) {
            final UserMessageHolder msgHolder = (UserMessageHolder) exception;
            messageKey = msgHolder.getMessageKey();
            // Message arguments are only taken when the holder has its own message key, so they
            // are never paired with the default key.
            if (messageKey != null) {
                messageArgs = msgHolder.getMessageArgs();
            }
            titleKey = msgHolder.getShortMessageKey();
            if (titleKey != null) {
                titleArgs = msgHolder.getShortMessageArgs();
            }
        }
        // Ansonsten den mitgegebenen, etwas allgemeineren
        if (messageKey == null) {
            // The default key is used when the exception is not a UserMessageHolder or holds no
            // message key.
            messageKey = defaultMessageKey;
        }
        // Dialog anzeigen
        showErrorDialog(shell, titleKey, titleArgs, messageKey, messageArgs);
    }

    /**
     * Zeigt auf dem aktuellen Shell eine Warnmeldung.
     *
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showWarningDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            final Rectangle bounds = new Rectangle(0, 0,  WINDOW_MSG_WIDTH, WINDOW_MSG_HEIGHT);
            showMessageDialog(
            		null,
            		MessageDialog.WARNING,
            		TITLE_WARNING_KEY,
            		null, OK_BUTTON,
            		YES,
            		messageKey,
            		args,
            		bounds);
        } else {
            showMessageDialog(
                    null,
                    MessageDialog.WARNING,
                    TITLE_WARNING_KEY,
                    null, OK_BUTTON,
                    YES,
                    messageKey,
                    args);
        }
    }

    /**
     * Zeigt eine Warnungsmeldung.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showWarningDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        showMessageDialog(
                shell,
                MessageDialog.WARNING,
                TITLE_WARNING_KEY,
                null, OK_BUTTON,
                YES,
                messageKey,
                args);
    }

    /**
     * Zeigt auf dem aktuellen Shell ein Ja/Nein-Dialog.
     *
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static boolean showYesNoDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        return showYesNoDialog(null, messageKey, args);
    }

    /**
     * Zeigt ein Ja/Nein-Dialog.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static boolean showYesNoDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        // NO is the default button, so pressing Enter answers no.
        final int rc =
                showMessageDialog(shell, MessageDialog.QUESTION, TITLE_QUESTION_KEY, null, YES_NO_BUTTONS, NO, messageKey, args);
        // Closing the dialog without a button returns a value other than YES and counts as no.
        return rc == YES;
    }

    /**
     * Zeigt auf dem aktuellen Shell ein Ja/Nein/Cancel-Dialog.
     *
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static int showYesNoCancelDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        return showYesNoCancelDialog(null, messageKey, args);
    }

    /**
     * Zeigt ein Ja/Nein/Cancel-Dialog.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static int showYesNoCancelDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        // Returns YES, NO or CANCEL, or another value when the dialog is closed without a button;
        // CANCEL is the default.
        return showMessageDialog(
        		shell,
        		MessageDialog.QUESTION,
        		TITLE_QUESTION_KEY,
        		null,
        		YES_NO_CANCEL_BUTTONS,
        		CANCEL,
        		messageKey,
        		args);
    }

    /**
     * Zeigt auf dem aktuellen Shell eine Info-Message.
     *
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showInfoDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        showInfoDialog(null, messageKey, args);
    }

    /**
     * Zeigt eine info Dialog.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static void showInfoDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        showMessageDialog(
        		shell,
        		MessageDialog.INFORMATION,
        		TITLE_INFO_KEY,
        		null,
        		OK_BUTTON,
        		YES,
        		messageKey,
        		args);
    }

    /**
     * Zeigt auf dem aktuellen Shell eine Confirm-Dialog.
     *
     * @param messageKey key of the message text in the resource bundles. As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static boolean showConfirmDialog(@NonNull final String messageKey, @Nullable final Object... args) {
        return showConfirmDialog(null, messageKey, args);
    }

    /**
     * Positioniert das Fenster mittig im Monitor, in welchem sich das Parent-Shell befindet.
     */
    public static void centerInCurrentMonitor(@NonNull final Shell shell) {
        final Rectangle bounds = getMonitorBounds(shell);
        final Rectangle rect = shell.getBounds();
        // Leaves the shell where it is when either bounds are missing.
        if (bounds == null || rect == null) {
            return;
        }
        // Centres in the chosen monitor: a 1920 wide monitor at x 0 with a 600 wide shell gives x
        // = 0 + (1920 - 600) / 2 = 660.
        final int x = bounds.x + (bounds.width - rect.width) / 2;
        final int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
    }

    /**
     * Gibt die Bounds des Monitors zurück, mit welchem sich das Parent-Shell des angegebenen Shells am breitesten
     * überschneidet (ohne Parent das Hauptfenster).
     */
    private static Rectangle getMonitorBounds(@NonNull final Shell shell) {
        final Monitor[] monitors = Display.getCurrent().getMonitors();
        // Starts with the primary monitor, which stays the result when no monitor overlaps the
        // parent.
        Monitor myMonitor = Display.getDefault().getPrimaryMonitor();
        final Composite parent = shell.getParent();
        // Without a parent the bounds of the application's main shell are used.
        final Rectangle parentBounds = parent != null ? parent.getBounds() :
                                           TaxmeController.getInstance().getShell().getBounds();
        final List<Rectangle> overlaps = new ArrayList<>();
        final List<Monitor> intersectingMonitors = new ArrayList<>();
        for (int i = 0; i < monitors.length; i++) {
            final Rectangle monitorBounds = monitors[i].getBounds();
            if (monitorBounds.intersects(parentBounds)) {
                overlaps.add(monitorBounds.intersection(parentBounds));
                intersectingMonitors.add(monitors[i]);
                myMonitor = monitors[i];
            }
        }
        // Compares each overlap width with the widest so far; the widest overlap decides the
        // result.
        int widest = 0;
        for (int i = 0; i < overlaps.size() - 1; i++) {
            final Rectangle widestOverlap = overlaps.get(widest);
            final Rectangle nextOverlap = overlaps.get(i + 1);
            if (widestOverlap.width > nextOverlap.width) {
                myMonitor = intersectingMonitors.get(widest);
            } else {
                widest = i + 1;
                myMonitor = intersectingMonitors.get(widest);
            }
        }

        return myMonitor.getBounds();
    }

    /**
     * Zeigt eine Confirm-Message.
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param messageKey key of the message text in the resource bundles.As a default, the key is used as the string
     *            itself, if no resource is found.Note that this MUST NOT contain any user input!
     * @param args arguments for {@link java.text.MessageFormat}.Note that these are NOT translated and translations have
     *            to be provided, if required.
     */
    public static boolean showConfirmDialog(@Nullable final Shell shell, @NonNull final String messageKey, @Nullable final Object... args) {
        // NO is the default button, so pressing Enter does not confirm.
        final int rc =
                showMessageDialog(
                		shell,
                		MessageDialog.QUESTION,
                		TITLE_CONFIRM_KEY,
                		null,
                		CONFIRMATION_BUTTONS,
                		NO,
                		messageKey,
                		args);
        return rc == YES;
    }

    /**
     * Zeigt einen Fehlermeldungsdialog
     *
     * @param shell may be null, if the active shell should be taken as the parent
     * @param titleKey Key des oder der titleArgs Übersetzungsschlüssel für Dialogueberschrift
     * @param titleArgs Argumente für den titleKey für die MessageFormat
     * @param messageKey Übersetzungsschlüssel der Meldung
     * @param msgArgs Argumente für den messageKey für die MessageFormat
     */
    private static int showErrorDialog(
            final Shell shell,
            final String titleKey,
            final Object[] titleArgs,
            final String messageKey,
            final Object[] msgArgs) {
        // Only checked with assertions enabled; the public caller guards this with requireNonNull.
        assert messageKey != null;
        int selectedButton;
        // With centred popups the title key and title arguments of the message holder are not
        // used; the standard error title is shown.
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            final Rectangle bounds = new Rectangle(0, 0,  WINDOW_MSG_WIDTH, WINDOW_MSG_HEIGHT);
            selectedButton = showMessageDialog(
                    shell,
                    MessageDialog.ERROR,
                    TITLE_ERROR_KEY,
                    null,
                    OK_BUTTON,
                    YES,
                    messageKey,
                    msgArgs,
                    bounds);
        } else {
            selectedButton = showMessageDialog(
            		shell,
            		MessageDialog.ERROR,
            		titleKey != null ? titleKey : TITLE_ERROR_KEY,
            		titleArgs,
            		OK_BUTTON,
            		YES,
            		messageKey,
            		msgArgs);
        }
        return selectedButton;
    }

    private static int showMessageDialog(
    		final Shell shell,
    		final int image,
    		final String titleKey,
    		final Object[] titleArgs,
    		final String []buttonKeys,
    		final int defButton,
    		final String messageKey,
    		final Object[] msgArgs) {
        // Checked only with assertions enabled.
        assert titleKey != null && buttonKeys != null && messageKey != null;
        final String []buttons = new String[buttonKeys.length];
        for (int i = 0; i < buttons.length; i++) {
            // Button labels are translated here; the dialog gets the text, not the keys.
            buttons[i] = Messages.translate(buttonKeys[i]);
        }
        Shell actualShell = shell;
        if (actualShell == null) {
            // With no shell given, the active shell of the current display is the parent; this
            // must run on the UI thread, where Display.getCurrent() is not null.
            actualShell = Display.getCurrent().getActiveShell();
        }
        MessageDialog dlg;
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
             final Rectangle bounds = new Rectangle(0, 0,  WINDOW_MSG_WIDTH, WINDOW_MSG_HEIGHT);
            dlg = new CustomMessageDialog(actualShell, image, titleKey, titleArgs, defButton, messageKey, msgArgs, buttons, bounds);
        } else {
            dlg =
                    new CustomMessageDialog(actualShell, image, titleKey, titleArgs, defButton, messageKey, msgArgs, buttons);
        }
        // Blocks until closed and returns the index of the chosen button.
        return dlg.open();
    }

    private static int showMessageDialog(
            final Shell shell,
            final int image,
            final String titleKey,
            final Object[] titleArgs,
            final String []buttonKeys,
            final int defButton,
            final String messageKey,
            final Object[] msgArgs,
            final Rectangle bounds) {
        assert titleKey != null && buttonKeys != null && messageKey != null;
        final String []buttons = new String[buttonKeys.length];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = Messages.translate(buttonKeys[i]);
        }
        Shell actualShell = shell;
        if (actualShell == null) {
            actualShell = Display.getCurrent().getActiveShell();
        }
        final MessageDialog dlg =
                new CustomMessageDialog(actualShell, image, titleKey, titleArgs, defButton, messageKey, msgArgs, buttons, bounds);
        return dlg.open();
    }

    /**
     * The value stored under lastDirKey is used as the start folder.
     */
    public static String showOpenfileDialog(final String lastDirKey) {
        Shell shell;

        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            // With centred popups a new hidden modal shell is made as the dialog's parent, and it
            // is disposed after the dialog closes.
            shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL);
        } else {
            shell = Display.getCurrent().getActiveShell();
        }
        FileDialog dlg = null;
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            dlg = createCenteredFileDialog(shell, SWT.OPEN);
        } else {
            dlg = new FileDialog(shell, SWT.OPEN);
        }
        dlg.setText(Messages.translate("menu.file"));
        // An empty or missing stored folder falls back to the save directory from the
        // configuration.
        if (TaxmeConfig.getString(lastDirKey) != null && !"".equals(TaxmeConfig.getString(lastDirKey))) {
            dlg.setFilterPath(TaxmeConfig.getString(lastDirKey));
        } else {
            dlg.setFilterPath(TaxmeConfig.getSaveDir().getAbsolutePath());
        }
        // Only files with the configured tax file extension are offered.
        dlg.setFilterExtensions(new String[] {"*" + TaxFileConfig.getInstance().getFileNameExtension()});
        // Returns null when the user cancels.
        final String result = dlg.open();
        if (TaxmeConfig.getBoolean(CENTER_POPUPS_PROPERTY)) {
            shell.dispose();
        }
        return result;
    }

    /**
     * Positions the given shell as a hidden 650x300 window centred on the main window's monitor,
     * so the file dialog opens there.
     */
    public static FileDialog createCenteredFileDialog(final Shell shell, final int type) {
        // center the hidden parent shell on the monitor of the main window
        final Rectangle monitorBounds = getMonitorBounds(TaxmeController.getInstance().getShell());
        final int width = WINDOW_FILE_WIDTH;
        final int height = WINDOW_FILEOPEN_HEIGHT;

        shell.setLayout(new GridLayout(1, false));
        shell.setSize(width, height);
        shell.setLocation(
            monitorBounds.x + (monitorBounds.width - width) / 2,
            monitorBounds.y + (monitorBounds.height - height) / 2);
        // The shell is hidden once it is opened, so it only serves as the dialog's anchor.
        shell.open();
        shell.setVisible(false);
        return new FileDialog(shell, type);
    }
}
