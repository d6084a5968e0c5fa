/*
 * Renders a small set of HTML-like tags in a disabled StyledText by turning the input into plain
 * text plus SWT style ranges. setText splits the input into tag and text tokens and keeps a stack
 * of open ranged tags, each holding the style in effect before it. It also builds start/length
 * pairs beside a parallel list of StyleRange objects, which setStyleRanges applies once at the
 * end. The first valid link tag switches on link support, which enables the widget and opens a
 * link's target on a mouse press.
 */
package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only styled text rendering a small set of HTML-like tags (formatting and links).
 */
public class LabelStyledText extends StyledText {

	private static final Logger LOG = LoggerFactory.getLogger(LabelStyledText.class);

	/**
	 * Each tag either changes the StyleRange cloned for the text that follows it or, for BR and
	 * LI, appends text to the expanded output; apply may throw IllegalStateException to make
	 * setText skip the tag.
	 */
	public enum Tag {
		BR(false) {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange range, StringBuilder sb) {
				sb.append("\n");
			}
		},
		LI(false) {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				sb.append("- ");
			}
		},
		B {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.fontStyle |= SWT.BOLD;
			}
		},
		I {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.fontStyle |= SWT.ITALIC;
			}
		},
		U {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.underline = true;
				// Takes the foreground in effect when the tag opens, so <red><u> underlines in red
				// while <u><red> keeps the earlier underline color.
				style.underlineColor = style.foreground;
			}
		},
		RED {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.foreground = Display.getDefault().getSystemColor(SWT.COLOR_RED);
			}
		},
		GREEN {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.foreground = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
			}
		},
		BLUE {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				style.foreground = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
			}
		},
		A {
			@Override
			void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb) {
				String href = attributes.get("HREF");
				if (href == null) {
					throw new IllegalStateException("Missing attribute HREF.");
				}
				style.underline = true;
				style.underlineStyle = SWT.UNDERLINE_LINK;
				style.data = href;

				// as soon as a HREF is found, activate link support, if not already done.
				if (!target.linkSupportActivated) {
					target.activateLinkSupport();
				}
			}
		};

		/**
		 * Ranged tags are pushed on the active stack so a matching end tag can restore the earlier
		 * style; non-ranged tags still start a segment but are never closed.
		 */
		final boolean rangedTag;

		private Tag() {
			this(true);
		}

		private Tag(boolean rangedTag) {
			this.rangedTag = rangedTag;
		}

		abstract void apply(Map<String, String> attributes, LabelStyledText target, StyleRange style, StringBuilder sb);

		/**
		 * Returns an empty map for null or blank input; names are upper-cased to match lookups
		 * such as HREF, values keep their case, and tokens not of the form name="value" are logged
		 * and dropped.
		 */
		public static Map<String, String> parseAttributes(String attributesString) {
			if (attributesString == null) {
				return Collections.emptyMap();
			}
			attributesString = attributesString.trim();
			if (attributesString.isEmpty()) {
				return Collections.emptyMap();
			}
			String[] tokens = attributesString.split("\\s+");
			Map<String, String> attributes = new HashMap<>(tokens.length);
			for (String token : tokens) {
				Matcher m = ATTRIBUTE_PTN.matcher(token);
				if (m.matches()) {
					attributes.put(m.group(1).toUpperCase(), m.group(2));
				} else {
					// misformatted attribute
					LOG.trace("Ignoring misformatted attribute: " + token);
				}
			}
			return attributes;
		}
	}

	/** delimiters for tokens */
	private static final Pattern TOKEN_DELIMITER = Pattern.compile("(?=<)|(?<=>)");
	/** confirms that the token is a tag */
	private static final Pattern TAG_PTN = Pattern.compile("<.*>");
	/** confirms that the token is a start tag and extracts tag name and attributes */
	private static final Pattern START_TAG_PTN = Pattern.compile("<(\\w+)\\s*((?:\\w+=\".*?\"\\s*)*)>");
	/** confirms that the token is an end tag and extracts tag name */
	private static final Pattern END_TAG_PTN = Pattern.compile("</(\\w+)\\s*>");
	/** extracts attribute name and value from an attribute expression without validating its format */
	private static final Pattern ATTRIBUTE_PTN = Pattern.compile("(\\w+)=\"(.*)\"");

	/**
	 * Set once by activateLinkSupport; volatile so the unsynchronized check in Tag.A sees the
	 * update.
	 */
	private volatile boolean linkSupportActivated = false;

	public LabelStyledText(TaxmeComposite parent, int style) {
		super(parent, style);

		// A disabled widget takes no input or selection, so it acts as a plain label until a link
		// tag enables it.
		setEnabled(false);

		GridData gd = new GridData(GridData.FILL_BOTH);
		super.setLayoutData(gd);

	}

	@Override
	public void setText(String text) {
		if (text == null) {
			super.setText("");
		} else {
			String input = text.trim();

			if (input.isEmpty()) {
				super.setText("");
				return;
			}

			// ranges holds start/length pairs followed by the start of the still-open segment, and
			// styles holds one StyleRange per pair, so both grow together.
			LinkedList<Integer> ranges = new LinkedList<>();
			LinkedList<StyleRange> styles = new LinkedList<>();
			LinkedList<TagEntry> activeTags = new LinkedList<>();
			StringBuilder expandedText = new StringBuilder();

			Scanner scanner = new Scanner(input);
			scanner.useDelimiter(TOKEN_DELIMITER);

			// add a dummy formatting
			StyleRange baseRange = new StyleRange();
			// The base range carries no style and stands for the style before any tag, so an end
			// tag can fall back to it.
			baseRange.start = 0;
			ranges.add(0);
			styles.add(baseRange);

			while (scanner.hasNext()) {
				if (scanner.hasNext(TAG_PTN)) {

					// token is a tag
					if (scanner.hasNext(START_TAG_PTN)) {

						// token is a start tag
						MatchResult m = scanner.match();
						// The match from hasNext is read before next consumes the token; an
						// unknown tag, or one whose apply throws, is consumed and skipped while
						// the text around it still shows.
						String token = scanner.next();
						String tagName = m.group(1).toUpperCase();
						Map<String, String> attributes = Tag.parseAttributes(m.group(2));

						Tag tag;
						try {
							tag = Tag.valueOf(tagName);
						} catch (IllegalArgumentException e) {
							// ignore unknown tag
							LOG.trace("Ignoring unknown tag: " + tagName);
							continue;
						}

						StyleRange crtRange = styles.getLast();
						// A clone lets the tag change its own copy while crtRange stays as saved
						// in TagEntry for the end tag to restore.
						StyleRange newRange = (StyleRange) crtRange.clone();

						try {
							tag.apply(attributes, this, newRange, expandedText);
						} catch (IllegalStateException e) {
							// ignore tag if syntax error
							LOG.trace("Ignoring illegal syntax for tag " + tagName + ": " + token);
							continue;
						}

						if (tag.rangedTag) {
							activeTags.add(new TagEntry(tag, crtRange));
						}

						// start and push range
						int nextPos = expandedText.length();
						// Closes the current segment with its length and opens a new one. For
						// "a<b>bc</b>d", ranges goes [0], then [0,1,1] at <b>, [0,1,1,2,3] at
						// </b>, and finally [0,1,1,2,3,1], with styles base, bold, base.
						ranges.add(nextPos - ranges.getLast());
						styles.add(newRange);
						ranges.add(nextPos);

					} else if (scanner.hasNext(END_TAG_PTN)) {

						// token is an end tag
						MatchResult m = scanner.match();
						scanner.next();

						if (activeTags.isEmpty()) {
							// ignore end tag without start tag
							continue;
						}

						String tagName = m.group(1).toUpperCase();
						Tag tag;
						try {
							tag = Tag.valueOf(tagName);
						} catch (IllegalArgumentException e) {
							// ignore unknown tag
							LOG.warn("Ignoring unknown tag: " + tagName);
							continue;
						}

						// search the active stack for an occurence of this start tag
						TagEntry lastTagOccurence = null;
						int lastTagOccurenceIndex = -1;
						// Scans from the top of the stack for the newest entry of the same tag;
						// after previous(), nextIndex() is the index of the element just returned.
						ListIterator<TagEntry> itr = activeTags.listIterator(activeTags.size());
						while (itr.hasPrevious()) {
							TagEntry entry = itr.previous();
							if (entry.tag == tag) {
								lastTagOccurence = entry;
								lastTagOccurenceIndex = itr.nextIndex();
								break;
							}
						}

						if (lastTagOccurence == null) {
							// ignore end tag without a corresponding start tag
							continue;
						}

						// pop tag entry from the active stack
						if (lastTagOccurenceIndex == activeTags.size() - 1) {
							activeTags.removeLast();
						} else {
							// Closing an outer tag also discards the tags opened inside it, so in
							// <b><i>x</b>y the y gets the style from before <b>, with no italic.
							activeTags.subList(lastTagOccurenceIndex, activeTags.size()).clear();
						}

						// stop and pop range
						int nextPos = expandedText.length();
						ranges.add(nextPos - ranges.getLast());
						styles.add(lastTagOccurence.style);
						ranges.add(nextPos);

					} else {
						// misformatted tag, ignore
						scanner.next();
						continue;
					}
				} else {
					// token is text
					String token = scanner.next();
					// Entities are decoded before appending, so offsets follow the displayed
					// characters: &amp; counts as one.
					expandedText.append(StringEscapeUtils.unescapeHtml4(token));
				}
			}
			// Every branch adds zero or two entries to an initial single one, so the count is odd
			// here; this adds the length of the last segment up to the end of the text.
			if (ranges.size() % 2 != 0) {
				// activate dummy formatting until the end
				ranges.add(expandedText.length() - ranges.getLast());
			}
			if (!activeTags.isEmpty()) {
				// unclosed tags
				LOG.trace("Ignoring unclosed tags: " + activeTags);
			}

			super.setText(expandedText.toString());

			int[] intRanges = new int[ranges.size()];

			for (int i = 0; i < ranges.size(); ++i) {
				intRanges[i] = ranges.get(i);
			}
			setStyleRanges(intRanges, styles.toArray(new StyleRange[styles.size()]));
		}
	}

	/**
	 * lazily activate link support to this widget.
	 */
	private synchronized void activateLinkSupport() {
		// Checked again under the lock so two callers cannot add the listener twice.
		if (linkSupportActivated) {
			return;
		}
		// Enabling is needed for mouse events; the caret is removed and an arrow cursor set so the
		// text still reads as a label.
		setEnabled(true);
		LabelStyledTextListener listener = new LabelStyledTextListener();
		addListener(SWT.MouseDown, listener);
		addSelectionListener(listener);
		setCaret(null);
		setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
		linkSupportActivated = true;
	}

	/**
	 * Entry of the open-tag stack: the tag and the style that was current before it opened, which
	 * its end tag restores.
	 */
	private class TagEntry {

		final Tag tag;
		final StyleRange style;

		public TagEntry(Tag tag, StyleRange style) {
			this.tag = tag;
			this.style = style;
		}

	}

	/**
	 * Clickable listener for link support.
	 */
	private class LabelStyledTextListener implements Listener, SelectionListener {

		public LabelStyledTextListener() {
		}

		@Override
		public void handleEvent(Event evt) {
			if (evt.type == SWT.MouseDown) {
				int offset;
				try {
					// getOffsetAtLocation throws IllegalArgumentException when the point is not
					// over a character, so such clicks are ignored.
					offset = getOffsetAtLocation(new Point(evt.x, evt.y));
				} catch (IllegalArgumentException e) {
					return;
				}
				StyleRange style = getStyleRangeAtOffset(offset);
				// Only text inside an A tag carries both the link underline style and the target
				// in data.
				if (style != null && style.underline && style.underlineStyle == SWT.UNDERLINE_LINK
					&& style.data != null) {
					BrowserUtil.launchURI(style.data.toString());
				}
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent evt) {
		}

		@Override
		public void widgetSelected(SelectionEvent evt) {
			setSelection(0, 0); // always remove any potential selection
		}

	}
}
