// Stand-in for the javax.comm type of the same name: PortObj only names it as a type.
package javax.comm;

public abstract class ParallelPort {
}
