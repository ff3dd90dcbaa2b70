package cl.lanrimex.ing.adi.ucursos.widgets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fila del widget de horario: un evento (bloque) o el separador con el nombre de un día.
 *
 * El orden natural es por hora de inicio; el separador de un día usa la medianoche, así queda
 * antes de los eventos de ese día.
 */
public class Block implements Comparable<Block> {

    private static final Locale SPANISH = new Locale("es", "ES");

    private final boolean separator;
    private final Date startTime;
    private final Date endTime;
    private final String name;
    private final String type;
    private final String code;
    private final String where;
    private final String channel;
    private final String dayOfWeek;

    /**
     * Separador de día.
     *
     * @param dayStart  medianoche del día
     * @param dayOfWeek nombre del día
     */
    public Block(Date dayStart, String dayOfWeek) {
        this.separator = true;
        this.startTime = dayStart;
        this.endTime = dayStart;
        this.dayOfWeek = dayOfWeek == null ? "" : dayOfWeek;
        this.name = "";
        this.type = "";
        this.code = "";
        this.where = "";
        this.channel = "";
    }

    /**
     * Bloque de un evento.
     *
     * @param startTime inicio
     * @param endTime   término
     * @param name      título del evento (nombre del curso)
     * @param type      tipo de evento
     * @param code      código del curso
     * @param where     salas
     * @param channel   canal del curso
     */
    public Block(Date startTime, Date endTime, String name, String type, String code,
                 String where, String channel) {
        this.separator = false;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.code = code == null ? "" : code;
        this.where = where == null ? "" : where;
        this.channel = channel == null ? "" : channel;
        this.dayOfWeek = "";
    }

    public boolean isSeparator() {
        return separator;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getWhere() {
        return where;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Nombre del día del separador, con mayúscula inicial ("lunes" se muestra "Lunes").
     */
    public String getDayOfWeek() {
        if (dayOfWeek.isEmpty()) {
            return dayOfWeek;
        }
        return dayOfWeek.substring(0, 1).toUpperCase(SPANISH) + dayOfWeek.substring(1);
    }

    /**
     * Hora de inicio, por ejemplo "08:30".
     */
    public String getStartHour() {
        return formatHour(startTime);
    }

    /**
     * Hora de término, por ejemplo "10:00".
     */
    public String getEndHour() {
        return formatHour(endTime);
    }

    private static String formatHour(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Por inicio; a igual inicio va primero el separador y luego el que termina antes.
     */
    @Override
    public int compareTo(Block other) {
        int result = compareDates(startTime, other.startTime);
        if (result != 0) {
            return result;
        }
        if (separator != other.separator) {
            return separator ? -1 : 1;
        }
        result = compareDates(endTime, other.endTime);
        if (result != 0) {
            return result;
        }
        return name.compareTo(other.name);
    }

    private static int compareDates(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
