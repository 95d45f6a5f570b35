/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package deBruijn;

/** The naming context of the de Bruijn conversion (the stand-in's scripts have no bound names to convert). */
public class Context {
}
