package com.ixlafen.fdm.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.insert.AbstractInsert;
import com.ixlafen.fdm.insert.Record;
import com.ixlafen.fdm.loader.AbstractDataInput;
import com.faunadb.client.types.Value;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Takes the Records the readers put on the document queue, turns each into a Fauna document and
 * puts it on the insert queue.
 *
 * The input of a Record is a JSON line (String), a CSV or JDBC row (ObjectNode), a whole JSON
 * array file (one Record per element) or a Fauna document (Value.ObjectV). An exported line
 * <code>{ "ref":{"@ref":{"id":"N",...}}, "ts":N, "fauna":1, "data":{...} }</code> gives back its
 * id and ts. The field rules of Main.format are applied to the top-level fields. A record that
 * does not convert is marked failed and still passed on, so the insert records it as a violation.
 *
 * Dates and timestamps without a zone in their pattern are read as UTC.
 */
public class JsonConverter implements Runnable {
  private static final String DEFAULT_DATE = "yyyy-MM-dd";
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private LinkedBlockingDeque docQue;
  private LinkedBlockingDeque convertQue;
  private volatile boolean running = true;
  private ObjectMapper mapper = new ObjectMapper();
  private Formatter format = null;
  /** Strict UTC parsers by pattern; only the converter thread uses them. */
  private HashMap<String, SimpleDateFormat> dateFormats = new HashMap<String, SimpleDateFormat>();

  /**
   * @param docQue the queue the readers fill with Records
   * @param convertQue the (bounded) queue the inserter takes converted Records from
   */
  public JsonConverter(LinkedBlockingDeque docQue, LinkedBlockingDeque convertQue) {
    this.docQue = docQue;
    this.convertQue = convertQue;
  }

  /**
   * Ask the converter to end once the document queue is empty. The readers must be done by then.
   */
  public void stop() {
    running = false;
  }

  /**
   * Converts Records until stopped and the document queue is empty, then stops the inserter.
   */
  public void run() {
    // Main builds the rules before each load.
    format = Main.format;
    while (running || !docQue.isEmpty()) {
      Record rec;
      try {
        rec = (Record) docQue.poll(10, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ie) {
        rec = null;
      }
      if (rec != null) convert(rec);
    }
    // Every converted Record is on the insert queue; the inserter drains it and ends.
    AbstractInsert.stop();
  }

  /**
   * Convert one Record of the document queue and queue the result.
   */
  private void convert(Record rec) {
    Object in = rec.getInData();
    if (in instanceof String) {
      JsonNode node;
      try {
        node = mapper.readTree((String) in);
      } catch (JsonProcessingException jpe) {
        failed(rec, "Not a JSON document. " + jpe.getOriginalMessage());
        return;
      }
      convertNode(rec, node);
    } else if (in instanceof JsonNode) {
      convertNode(rec, (JsonNode) in);
    } else if (in instanceof Value.ObjectV) {
      JsonNode node;
      try {
        node = mapper.valueToTree(in);
      } catch (IllegalArgumentException iae) {
        failed(rec, "Cannot read Fauna document. " + iae.getMessage());
        return;
      }
      convertNode(rec, node);
    } else {
      failed(rec, "Unknown input " + ((in == null) ? "null" : in.getClass().getSimpleName()));
    }
  }

  /**
   * An object is one document; an array gives one Record per element.
   */
  private void convertNode(Record rec, JsonNode node) {
    if (node.isObject()) {
      convertDoc(rec, (ObjectNode) node);
    } else if (node.isArray()) {
      int i = 0;
      for (JsonNode element : node) {
        if (element.isObject()) {
          convertDoc(rec.duplicate((ObjectNode) element), (ObjectNode) element);
        } else {
          Record dup = rec.duplicate(null);
          dup.setInData(element);
          failed(dup, String.format("Element %d is not a JSON object.", i));
        }
        i++;
      }
    } else {
      failed(rec, "Not a JSON object.");
    }
  }

  /**
   * Convert one document, set the Record's data and queue it.
   */
  private void convertDoc(Record rec, ObjectNode doc) {
    try {
      // An exported line: the document is "data", id and ts come from the wrapper.
      if (doc.path("fauna").asInt() == 1 && doc.has("ref") && doc.path("data").isObject()) {
        String id = doc.path("ref").path("@ref").path("id").asText("");
        if (id.length() > 0) {
          try {
            rec.setId(Long.parseLong(id));
          } catch (NumberFormatException nfe) {
            rec.setConvertFailed(String.format("ref: id '%s' is not a number", id));
          }
        }
        JsonNode ts = doc.get("ts");
        if (ts != null && ts.isIntegralNumber()) rec.setTsMicroSeconds(ts.asLong());
        doc = (ObjectNode) doc.get("data");
      }
      rec.setJsonData(applyFormats(rec, doc));
      rec.setData(mapper);
    } catch (RuntimeException e) {
      rec.setConvertFailed(e.toString());
    }
    AbstractDataInput.addItem(convertQue, rec);
  }

  /**
   * Apply the rules to the top-level fields; fields without a rule are copied.
   *
   * @return the converted document, fields in their original order
   */
  private ObjectNode applyFormats(Record rec, ObjectNode doc) {
    ObjectNode out = mapper.createObjectNode();
    Iterator<Map.Entry<String, JsonNode>> fields = doc.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      String name = field.getKey();
      JsonNode value = field.getValue();
      Formats fmt = (format == null) ? null : format.getFormat(name);
      if (fmt == null) {
        out.set(name, value);
        continue;
      }
      try {
        switch (fmt.getType()) {
          case Formats.IGNORE:
            break;
          case Formats.ID_FIELD:
            rec.setId(toLong(value));
            break;
          case Formats.HISTORIC_TS:
            rec.setTs(toInstant(value, fmt.getConfig()).toEpochMilli());
            break;
          default:
            out.set(fmt.getNewName(), convertValue(value, fmt));
        }
      } catch (IllegalArgumentException iae) {
        // The value stays as it was, under its own name.
        rec.setConvertFailed(name + ": " + iae.getMessage());
        out.set(name, value);
      }
    }
    return out;
  }

  /**
   * Convert a value to the rule's type. Null stays null, and so does blank text for every type
   * but String.
   */
  private JsonNode convertValue(JsonNode value, Formats fmt) {
    if (value == null || value.isNull()) return NullNode.getInstance();
    if (fmt.getType() != Formats.STRING && value.isTextual() && value.asText().trim().isEmpty()) {
      return NullNode.getInstance();
    }
    switch (fmt.getType()) {
      case Formats.BOOLEAN:
        return BooleanNode.valueOf(toBoolean(value));
      case Formats.LONG:
        return LongNode.valueOf(toLong(value));
      case Formats.NUMBER:
        return DoubleNode.valueOf(toDouble(value));
      case Formats.STRING:
        return TextNode.valueOf(value.isValueNode() ? value.asText() : value.toString());
      case Formats.DATE:
        return toDate(value, fmt.getConfig());
      case Formats.TIMESTAMP:
        return mapper.createObjectNode().put("@ts", toInstant(value, fmt.getConfig()).toString());
      default:
        return value;
    }
  }

  private boolean toBoolean(JsonNode value) {
    if (value.isBoolean()) return value.asBoolean();
    if (value.isIntegralNumber()) return value.asLong() != 0;
    String text = value.asText().trim();
    if (value.isTextual()) {
      if (text.equalsIgnoreCase("true") || text.equals("1")) return true;
      if (text.equalsIgnoreCase("false") || text.equals("0")) return false;
    }
    throw new IllegalArgumentException(String.format("'%s' is not a boolean", text));
  }

  private long toLong(JsonNode value) {
    if (value.isIntegralNumber() && value.canConvertToLong()) return value.asLong();
    if (value.isNumber()) {
      double d = value.asDouble();
      if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
    } else if (value.isTextual()) {
      try {
        return Long.parseLong(value.asText().trim());
      } catch (NumberFormatException nfe) {
      }
    }
    throw new IllegalArgumentException(String.format("'%s' is not a long", value.asText()));
  }

  private double toDouble(JsonNode value) {
    if (value.isNumber()) return value.asDouble();
    if (value.isTextual()) {
      try {
        return Double.parseDouble(value.asText().trim());
      } catch (NumberFormatException nfe) {
      }
    }
    throw new IllegalArgumentException(String.format("'%s' is not a number", value.asText()));
  }

  /**
   * Text in the rule's pattern (default yyyy-MM-dd) or epoch milliseconds, to {"@date":"yyyy-MM-dd"}.
   * A value already of the {"@date":…} form is kept.
   */
  private JsonNode toDate(JsonNode value, String pattern) {
    if (value.isObject() && value.has("@date")) return value;
    Date date;
    if (value.isIntegralNumber()) {
      date = new Date(value.asLong());
    } else if (value.isTextual()) {
      date = parse(value.asText().trim(), isEmpty(pattern) ? DEFAULT_DATE : pattern);
    } else {
      throw new IllegalArgumentException(String.format("'%s' is not a date", value));
    }
    return mapper.createObjectNode().put("@date", dateFormat(DEFAULT_DATE).format(date));
  }

  /**
   * Text in the rule's pattern (default ISO-8601 instant, e.g. 2020-01-02T03:04:05Z), epoch
   * milliseconds (a number or digits), or a {"@ts":…} value.
   */
  private Instant toInstant(JsonNode value, String pattern) {
    if (value.isIntegralNumber()) return Instant.ofEpochMilli(value.asLong());
    if (value.isObject() && value.path("@ts").isTextual()) {
      value = value.get("@ts");
      pattern = null;
    }
    if (!value.isTextual()) {
      throw new IllegalArgumentException(String.format("'%s' is not a timestamp", value));
    }
    String text = value.asText().trim();
    if (text.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(text));
    if (!isEmpty(pattern)) return parse(text, pattern).toInstant();
    try {
      return Instant.parse(text);
    } catch (DateTimeParseException dtpe) {
      throw new IllegalArgumentException(String.format("'%s' is not an ISO-8601 timestamp", text));
    }
  }

  /**
   * Parse the whole text strictly with the pattern, in UTC.
   */
  private Date parse(String text, String pattern) {
    ParsePosition pos = new ParsePosition(0);
    Date date = dateFormat(pattern).parse(text, pos);
    if (date == null || pos.getIndex() != text.length()) {
      throw new IllegalArgumentException(String.format("'%s' does not match the date format '%s'", text, pattern));
    }
    return date;
  }

  private SimpleDateFormat dateFormat(String pattern) {
    SimpleDateFormat sdf = dateFormats.get(pattern);
    if (sdf == null) {
      sdf = new SimpleDateFormat(pattern);
      sdf.setLenient(false);
      sdf.setTimeZone(UTC);
      dateFormats.put(pattern, sdf);
    }
    return sdf;
  }

  private static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /**
   * Mark the Record failed and pass it on.
   */
  private void failed(Record rec, String message) {
    rec.setConvertFailed(message);
    AbstractDataInput.addItem(convertQue, rec);
  }
}
