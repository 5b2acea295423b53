/*
 * Provides a date entry made of day, month and year text fields with a dash between them, which
 * marks bad or missing input with red borders, a star, tooltips and status text. Each field's
 * DateDocument accepts only digits up to a fixed length and calls checkEmpty after every edit,
 * which updates only the mandatory marker. When focus leaves all three fields, ValidChecker runs
 * checkValid, which pads the fields, resolves them through a Calendar, tests the min and max
 * bounds, and updates the borders, tooltips and status. The valid and showMandatory flags and the
 * two borders are shared by these paths, and setDate, setMinDate, setMaxDate and
 * setEmptyNotAllowed each rerun checkValid.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.bugfix.DefaultButtonFixer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A DateField contains three internal text fields to enter date information.
 * <ul>
 * <li>One text field is for the Day (restricted to maximum 2 digits)
 * <li>One text field is for the Month (restricted to maximum 2 digits)
 * <li>One text field is for the Year (restricted to maximum 4 digits)
 * </ul>
 * By default these fields are separated with "-" characters. As a convenience
 * for often used date ranges minimum and maximum date values can be specified.
 * <p/>
 * If an invalid date value is entered, a red border is displayed until the
 * date value is corrected. If the field is marked mandatory, a star marker is
 * shown, highlighted in red while no value is entered.
 * 
 */
public class DateField extends InputField
{
    /**
     * The raw digits live here. Day and month documents cap input at 2 digits and the year
     * document at 4, and getDate joins them as year, month, day.
     */
    protected JTextField dd;
    protected JTextField mm;
    protected JTextField yyyy;
    /**
     * border0 is shared by the day and month fields and never gets the star. border1 sits on the
     * year field and is the only border made mandatory, so the star appears after the year. Both
     * borders are always switched together.
     */
    protected DynamicBorder border0 = new DynamicBorder();
    protected DynamicBorder border1 = new DynamicBorder();
    /**
     * Result of the last checkValid. It starts true so an untouched field reports no error, and
     * checkValid compares against the old value so borders and status change only on transitions.
     */
    protected boolean valid = true;
    /**
     * True while all three fields are blank and emptyNotAllowed is set. Both checkEmpty and
     * checkValid write it.
     */
    protected boolean showMandatory = false;
    protected boolean emptyNotAllowed;

    /**
     * Create a date field without minimum and maximum date.
     */
    public DateField()
    {
        this(null, null);
    }

    /**
     * The same listener is registered on all three fields, so Enter in any of them fires it.
     */
    public void addActionListener(ActionListener al)
    {
        dd.addActionListener(al);
        mm.addActionListener(al);
        yyyy.addActionListener(al);
    }

    /**
     * Runs after every edit in any field and decides only whether the mandatory marker should
     * show; it does not validate the date. Borders and tooltips change only when that decision
     * flips. So typing one digit into a blank mandatory field removes the red star at once, while
     * full validation waits until focus leaves the date.
     */
    protected void checkEmpty()
    {
        boolean currentShowMandatory = showMandatory;
        showMandatory = false;
        String msg = null;

        String strDay = dd.getText();
        String strMonth = mm.getText();
        String strYear = yyyy.getText();

        if ((null != strDay && 0 < strDay.length())
                || (null != strMonth && 0 < strMonth.length())
                || (null != strYear && 0 < strYear.length()))
        {
            showMandatory = false;
        }
        else
        {
            if (emptyNotAllowed)
            {
                showMandatory = true;
                msg = resSignatoryExplorer.getString("msg_MandatoryField");
            }
        }

        if (showMandatory && !currentShowMandatory)
        {
            border0.setState(false, false);
            border1.setState(true, false);

            dd.setToolTipText(msg);
            mm.setToolTipText(msg);
            yyyy.setToolTipText(msg);
        }
        else if (!showMandatory && currentShowMandatory)
        {
            border0.setState(false, false);
            border1.setState(false, false);

            dd.setToolTipText(null);
            mm.setToolTipText(null);
            yyyy.setToolTipText(null);
        }

        repaint();
    }

    /**
     * Full validation, run on focus loss and by the setters. An all-blank date is valid and is
     * only flagged mandatory when emptyNotAllowed is set. Otherwise the lengths must end up as 2,
     * 2 and 4, and the parsed values must form a real date inside minDate and maxDate.
     */
    protected void checkValid()
    {
        // The previous flags are kept so the border and status updates below react only to
        // changes.
        boolean currentValid = valid;
        boolean currentShowMandatory = showMandatory;
        valid = true;
        showMandatory = false;
        String msg = null;

        try
        {
            String strDay = dd.getText();
            String strMonth = mm.getText();
            String strYear = yyyy.getText();

            if ((null != strDay && 0 < strDay.length())
                    || (null != strMonth && 0 < strMonth.length())
                    || (null != strYear && 0 < strYear.length()))
            {
                // Padding is written back to the field, e.g. day "5" becomes "05". The year is
                // never padded, so "24" fails the length test below.
                if (1 == strDay.length())
                {
                    strDay = "0" + strDay;
                    dd.setText(strDay);
                }

                if (1 == strMonth.length())
                {
                    strMonth = "0" + strMonth;
                    mm.setText(strMonth);
                }

                // A partly filled date lands in the else branch, e.g. day "15", month "", year
                // "2024" gives the not-filled message.
                if ((2 == strDay.length()) && (2 == strMonth.length()) && (4 == strYear.length()))
                {
                    int day = Integer.parseInt(strDay);
                    int month = Integer.parseInt(strMonth) - 1;
                    int year = Integer.parseInt(strYear);

                    // The default Calendar is lenient and keeps the current time of day, so an
                    // impossible date rolls over instead of failing. For 31-02-2023 the fields
                    // resolve to 3 March, DAY_OF_MONTH reads 3 and not 31, and the date is marked
                    // invalid. The month is zero-based, hence the minus one above.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.YEAR, year);

                    if (day != cal.get(Calendar.DAY_OF_MONTH))
                    {
                        valid = false;
                    }

                    if (month != cal.get(Calendar.MONTH))
                    {
                        valid = false;
                    }

                    if (year != cal.get(Calendar.YEAR))
                    {
                        valid = false;
                    }

                    if (!valid)
                    {
                        msg = resSignatoryExplorer.getString("msg_InvalidDate");
                    }

                    // cal carries the current time, so setMinDate and setMaxDate stretch their
                    // bounds to the start and end of the day to make only the date count. The
                    // minDate test runs last, so its message wins if both bounds fail, and either
                    // range message replaces the invalid-date message.
                    if ((null != maxDate) && (cal.after(maxDate)))
                    {
                        valid = false;
                        String fmt = resSignatoryExplorer.getString("msg_NoDateAfter");
                        msg = MessageFormat.format(fmt, new Object[] { maxDate.getTime() });
                    }

                    if ((null != minDate) && (cal.before(minDate)))
                    {
                        valid = false;
                        String fmt = resSignatoryExplorer.getString("msg_NoDateBefore");
                        msg = MessageFormat.format(fmt, new Object[] { minDate.getTime() });
                    }
                }
                else
                {
                    valid = false;
                    msg = resSignatoryExplorer.getString("msg_AllDateDigitsNotFilled");
                }
            }
            else
            {
                if (emptyNotAllowed)
                {
                    showMandatory = true;
                    msg = resSignatoryExplorer.getString("msg_MandatoryField");
                }
            }
        }
        catch (Exception x)
        {
            msg = resSignatoryExplorer.getString("msg_InvalidDate");
            valid = false;
        }

        // Borders are updated in order of precedence. A newly invalid date turns both borders red.
        // A mandatory blank shows the red star when it is newly flagged or was invalid before.
        // Becoming valid, or no longer mandatory, restores plain borders. A date that was invalid
        // and stays invalid keeps its red borders untouched.
        if (!valid && currentValid)
        {
            border0.setState(false, true);
            border1.setState(false, true);
        }
        else if (showMandatory && (!currentShowMandatory || !currentValid))
        {
            border0.setState(false, false);
            border1.setState(true, false);
        }
        else if ((valid && !currentValid) || (!showMandatory && currentShowMandatory))
        {
            border0.setState(false, false);
            border1.setState(false, false);
        }

        // Tooltips are rewritten on every check, so a valid result clears them with null.
        dd.setToolTipText(msg);
        mm.setToolTipText(msg);
        yyyy.setToolTipText(msg);

        repaint();

        // Status is set on every invalid check but cleared only on the change from invalid to
        // valid. Otherwise status text set elsewhere is left alone.
        if (!valid)
        {
            setStatus(msg);
        }
        else if (!currentValid)
        {
            setStatus(null);
        }
    }

    /**
     * Convienence method to get date in one String (yyyyMMdd).
     * 
     * @return the date as yyyyMMdd
     */
    public String getDate()
    {
        // checkValid runs first and may pad the fields and change borders and status. The digits
        // are then returned whatever the outcome, e.g. "20240315" for 15-03-2024 or "" when all
        // fields are blank, so validity must be read from isOk.
        checkValid();
        return yyyy.getText() + mm.getText() + dd.getText();
    }

    public Dimension getMaximumSize()
    {
        // Height comes from the preferred size, while the width is fixed at 95 plus border1's star
        // width when mandatory. This calls super.getPreferredSize and not its own override, so the
        // two methods do not recurse.
        Dimension dim = super.getPreferredSize();

        if (emptyNotAllowed)
        {
            dim.width = 95 + border1.getStarWidth();
        }
        else
        {
            dim.width = 95;
        }

        return dim;
    }

    public Dimension getPreferredSize()
    {
        return getMaximumSize();
    }

    public boolean isOk()
    {
        // Reports the flags from the last checkValid without running it again.
        return valid && !showMandatory;
    }

    /**
     * For convenience: set date from yyyy[-]mm[-]dd. Separators are removed
     * 
     * @param yyyymmdd
     *            Date format (yyyy mm dd). May be entered with or without "-".
     */
    public void setDate(String yyyymmdd)
    {
        // Accepts "yyyy-mm-dd" or "yyyymmdd". "2024-03-15" has dashes at index 4 and 7, is reduced
        // to "20240315", then split into day "15", month "03", year "2024". Digits are not checked
        // here; the field documents and checkValid handle that.
        if (null == yyyymmdd)
        {
            yyyymmdd = "";
        }
    
        if (10 == yyyymmdd.length() && '-' == yyyymmdd.charAt(4) && '-' == yyyymmdd.charAt(7))
        {
            yyyymmdd = yyyymmdd.substring(0, 4) + yyyymmdd.substring(5, 7) + yyyymmdd.substring(8);
        }
    
        // Any other length beeps and leaves the fields unchanged, while null or empty clears all
        // three without calling checkValid.
        if (8 != yyyymmdd.length())
        {
            if (0 != yyyymmdd.length())
            {
                getToolkit().beep();
            }
            else
            {
                dd.setText("");
                mm.setText("");
                yyyy.setText("");
            }
            return;
        }
    
        dd.setText(yyyymmdd.substring(6));
        mm.setText(yyyymmdd.substring(4, 6));
        yyyy.setText(yyyymmdd.substring(0, 4));
    
        checkValid();
    }

    /**
     * Convienence method to set a date in one go.
     * 
     * @param d
     *            Date d
     */
    public void setDate(Date d)
    {
        // Formats in the default time zone, then splits the result the same way as the string
        // variant.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String yyyymmdd = sf.format(d);

        dd.setText(yyyymmdd.substring(6));
        mm.setText(yyyymmdd.substring(4, 6));
        yyyy.setText(yyyymmdd.substring(0, 4));

        checkValid();
    }

    public void setEditable(boolean editable)
    {
        dd.setEditable(editable);
        mm.setEditable(editable);
        yyyy.setEditable(editable);
    }

    /**
     * An empty field is not accepted
     */
    public void setEmptyNotAllowed(boolean emptyNotAllowed)
    {
        // Only border1 gets the mandatory flag, which widens its right inset to make room for the
        // star. checkValid then applies the new rule to the current content.
        this.emptyNotAllowed = emptyNotAllowed;
        border1.setMandatory(emptyNotAllowed);
        checkValid();
    }

    public void setEnabled(boolean enabled)
    {
        dd.setEnabled(enabled);
        mm.setEnabled(enabled);
        yyyy.setEnabled(enabled);

        Color bg;
        if (enabled)
        {
            // Enabled fields take the look and feel's text field background, and disabled ones its
            // combo box disabled background.
            bg = UIManager.getColor("TextField.background");
        }
        else
        {
            bg = UIManager.getColor("ComboBox.disabledBackground");
        }
        dd.setBackground(bg);
        mm.setBackground(bg);
        yyyy.setBackground(bg);

        super.setEnabled(enabled);
    }

    public String toString()
    {
        // Goes through getDate, so turning the field into a string also runs checkValid.
        return getDate();
    }

    /**
     * Message bundle loaded once at class initialisation. All tooltip and status texts above are
     * looked up from it by key.
     */
    private static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");

    /**
     * A single focus listener shared by all three fields. The check is deferred with invokeLater
     * so it runs after focus has moved. Tabbing from day to month leaves one of the three focused
     * and skips validation, while leaving the whole date triggers checkValid.
     */
    class ValidChecker extends FocusAdapter
    {
        public void focusLost(FocusEvent e)
        {
            Runnable focusChecker = new Runnable()
            {
                public void run()
                {
                    if (!dd.hasFocus() && !mm.hasFocus() && !yyyy.hasFocus())
                    {
                        checkValid();
                    }
                }
            };
    
            SwingUtilities.invokeLater(focusChecker);
        }
    }

    class DateDocument extends PlainDocument
    {
        int owner;
        int len;

        /**
         * The owner code only sets the length cap: YEAR allows 4 characters, any other owner 2.
         */
        public DateDocument(int owner)
        {
            super();

            this.owner = owner;
            if (DateField.this.YEAR == owner)
            {
                len = 4;
            }
            else
            {
                len = 2;
            }
        }

        /**
         * An insertion is accepted whole or not at all. It must fit within len and contain only
         * digits, otherwise the toolkit beeps and nothing changes; pasting "2024" into the day
         * field exceeds 2 and is rejected. Each accepted insertion and each removal calls
         * checkEmpty to refresh the mandatory marker.
         */
        public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
        {
            char[] imgAry = str.toCharArray();
            boolean numValid = true;
            boolean fit = true;

            int newLength = imgAry.length + getLength();

            if (len >= newLength)
            {
                for (int i = 0; i < imgAry.length; i++)
                {
                    if (!Character.isDigit(imgAry[i]))
                    {
                        numValid = false;
                        break;
                    }
                }
            }
            else
            {
                fit = false;
            }

            if (numValid && fit)
            {
                super.insertString(offset, str, attributes);
                checkEmpty();
            }
            else
            {
                getToolkit().beep();
            }
        }

        public void remove(int offs, int len) throws BadLocationException
        {
            super.remove(offs, len);
            checkEmpty();
        }
    }

    /**
     * Range bounds compared in checkValid. The setters below move them to whole-day limits, while
     * the constructor stores them as given.
     */
    protected Calendar minDate, maxDate;
    /**
     * Owner codes passed to DateDocument; only YEAR changes its length limit.
     */
    private static final int DAY = 0;
    private static final int MONTH = 1;
    private static final int YEAR = 2;

    /**
     * Allow to set a date for the earliest date/time to accept.
     * 
     * @param minDate
     *            Earliest acceptable date.
     */
    public void setMinDate(Calendar minDate)
    {
        // null removes the bound. Otherwise a clone is stored, so later changes to the caller's
        // Calendar do not move it, and it is set to 00:00:00.000 so any time on that day passes.
        if (null == minDate)
        {
            this.minDate = null;
        }
        else
        {
            this.minDate = (Calendar)minDate.clone();
            this.minDate.set(Calendar.HOUR_OF_DAY, 0);
            this.minDate.set(Calendar.MINUTE, 0);
            this.minDate.set(Calendar.SECOND, 0);
            this.minDate.set(Calendar.MILLISECOND, 0);
        }
        checkValid();
    }

    /**
     * Allows to set a date for the latest date/time to accept.
     * 
     * @param maxDate
     *            Latest acceptable date/time.
     */
    public void setMaxDate(Calendar maxDate)
    {
        // Like setMinDate, but the stored bound is moved to 23:59:59.999, so the whole last day is
        // accepted.
        if (null == maxDate)
        {
            this.maxDate = null;
        }
        else
        {
            this.maxDate = (Calendar)maxDate.clone();
            this.maxDate.set(Calendar.HOUR_OF_DAY, 23);
            this.maxDate.set(Calendar.MINUTE, 59);
            this.maxDate.set(Calendar.SECOND, 59);
            this.maxDate.set(Calendar.MILLISECOND, 999);
        }
        checkValid();
    }

    /**
     * Create a date field (dd - mm - yyyy). The mandatory/valid markers will
     * appear in black/red pens.
     * 
     * @param minDate
     *            Minimum date/time that will be accepted.
     * @param maxDate
     *            Maximum date/time that will be accepted.
     */
    public DateField(Calendar minDate, Calendar maxDate)
    {
        setLayout(new GridBagLayout());
        // The bounds are stored here without the time-of-day adjustment that setMinDate and
        // setMaxDate apply, and no check runs until a field loses focus or a setter is called.
        this.maxDate = maxDate;
        this.minDate = minDate;

        dd = new JTextField(new DateDocument(DAY), null, 2);
        dd.setName("dd");
        dd.setBorder(border0);
        dd.setMargin(new Insets(0, 1, 0, 1));

        mm = new JTextField(new DateDocument(MONTH), null, 2);
        mm.setName("mm");
        mm.setBorder(border0);
        mm.setMargin(new Insets(0, 1, 0, 1));

        yyyy = new JTextField(new DateDocument(YEAR), null, 4);
        yyyy.setName("yyyy");
        yyyy.setBorder(border1);
        yyyy.setMargin(new Insets(0, 1, 0, 1));

        // One checker instance serves all three fields, because it tests the focus of each field.
        ValidChecker checker = new ValidChecker();
        dd.addFocusListener(checker);
        mm.addFocusListener(checker);
        yyyy.addFocusListener(checker);

        // Grid columns 0 to 4 hold day, dash, month, dash and year. The year gets half the spare
        // width, and day and month a quarter each.
        GridBagConstraints ddConstr = new GridBagConstraints();
        ddConstr.gridx = 0;
        ddConstr.weightx = 0.25;
        ddConstr.weighty = 1.0;
        ddConstr.anchor = GridBagConstraints.WEST;
        ddConstr.fill = GridBagConstraints.BOTH;
        add(dd, ddConstr);

        GridBagConstraints d1Constr = new GridBagConstraints();
        d1Constr.gridx = 1;
        add(new JLabel("-"), d1Constr);

        GridBagConstraints mmConstr = new GridBagConstraints();
        mmConstr.gridx = 2;
        mmConstr.weightx = 0.25;
        mmConstr.weighty = 1.0;
        mmConstr.fill = GridBagConstraints.BOTH;
        add(mm, mmConstr);

        GridBagConstraints d2Constr = new GridBagConstraints();
        d2Constr.gridx = 3;
        add(new JLabel("-"), d2Constr);

        GridBagConstraints yyyyConstr = new GridBagConstraints();
        yyyyConstr.gridx = 4;
        yyyyConstr.weightx = 0.5;
        yyyyConstr.weighty = 1.0;
        yyyyConstr.fill = GridBagConstraints.BOTH;
        add(yyyy, yyyyConstr);

        DefaultButtonFixer.fixField(this);
    }

    /**
     * Proxy method for background color. This allows to set the background of
     * DateField like a simple text field.
     * 
     * @param c
     *            Background color of the internal fields
     */
    public void setBackground(Color c)
    {
        // The null checks cover calls made before the constructor body has created the fields. The
        // panel's own background is not changed.
        if (null != dd)
        {
            dd.setBackground(c);
        }

        if (null != mm)
        {
            mm.setBackground(c);
        }

        if (null != yyyy)
        {
            yyyy.setBackground(c);
        }
    }

    /**
     * Sets the border state directly. Normally DateFields are shown depending
     * on the field states.
     * 
     * @param red
     *            true force red border color, else false keep mandatory marker
     */
    public void setBorder(boolean red)
    {
        // Clears the mandatory highlight on both borders. The next checkValid or checkEmpty that
        // sees a state change overwrites this.
        border0.setState(false, red);
        border1.setState(false, red);
    }

    /**
     * Sets the component name. A name <component-name>.Day,
     * <component-name>.Month and <component-name>.Year is set for the
     * internal fields.
     * 
     * @param s
     *            Component name e.g. SignatoryCreationDate2
     */
    public void setName(String s)
    {
        super.setName(s);
        // Replaces the dd, mm and yyyy names set in the constructor, e.g. "Start" gives
        // "Start.Day", "Start.Month" and "Start.Year".
        dd.setName(s + ".Day");
        mm.setName(s + ".Month");
        yyyy.setName(s + ".Year");
    }
}
