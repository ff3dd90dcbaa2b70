/*
 * Declares an empty public class with no fields or methods.
 */
package cl.lanrimex.ing.adi.ucursos.models;

public class Evento {
}
