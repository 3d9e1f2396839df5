package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date format that static fields can share between threads: each thread gets its own
 * SimpleDateFormat of the pattern, in the named time zone when one is given.
 */
public class DateFormatProvider extends ThreadLocal<DateFormat> {

	private String pattern;
	private String timeZoneId;

	public DateFormatProvider(String pattern) {
		this(pattern, null);
	}

	public DateFormatProvider(String pattern, String timeZoneId) {
		this.pattern = pattern;
		this.timeZoneId = timeZoneId;
	}

	@Override
	protected DateFormat initialValue() {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (timeZoneId != null)
			format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return format;
	}

	public String format(Date date) {
		return get().format(date);
	}

	public Date parse(String text) throws ParseException {
		return get().parse(text);
	}
}
