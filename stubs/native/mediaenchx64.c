/*
 * Stand-in for the vendor's mediaench library as quarivia.AEC loads it before it starts: on
 * Linux the AEC cancels echo in Java and calls none of the library's functions, so the stand-in
 * only has to load. Built by the Maven build with gcc.
 */
int mediaench_standin = 1;
