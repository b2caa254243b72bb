# Prints up to numberCE counterexample traces for each requirement ID, run by fdr2tix as
#   CEGeneratorRequirements.tcl <CSP header> <CSP model> <numberCE> <number of IDs> <ID>...
# Each ID opens with "Starting generation of counterexamples for <ID>...", and each trace is
# one line: "<" and its events joined by commas.

lassign $argv header model numberCE count
set ids [lrange $argv 4 [expr {3 + $count}]]

# A script beside the header includes the header, then the model by its absolute path.
set dir [file dirname $header]
set script CEGenerator.csp
set f [open [file join $dir $script] w]
puts $f "include \"[file tail $header]\""
puts $f "include \"[file normalize $model]\""
close $f

set s [session]
$s load $dir $script
set system [$s compile SYSTEM -t]

foreach id $ids {
	puts "Starting generation of counterexamples for $id..."
	# Each trace found is added to the specification, so the next check finds another one.
	set spec "NOT_ACCEPT($id)"
	for {set i 0} {$i < $numberCE} {incr i} {
		set trace [[[$s compile $spec -t] refine $system] counterexample]
		if {[llength $trace] == 0} {
			break
		}
		puts "<[join $trace ,]"
		set spec "$spec |~| ([join $trace { -> }] -> STOP)"
	}
}
