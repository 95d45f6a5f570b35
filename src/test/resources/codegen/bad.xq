for $x in //a return $undeclared
